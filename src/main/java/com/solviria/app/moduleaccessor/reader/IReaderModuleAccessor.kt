package com.solviria.app.moduleaccessor.reader

import android.content.Context
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.reader.ProgressType

/** How the app opens the reader and ends its session. */
interface IReaderModuleAccessor {
    /** A book to open: read aloud at once, at which saved progress, or at a note. */
    data class ReaderOpenRequest(
        val bookId: String,
        val autoStartTts: Boolean = false,
        val forceTtsMode: ProgressType = ProgressType.GREATER_PROGRESS,
        val note: Note? = null,
    )

    fun openReader(context: Context, param: ReaderOpenRequest)

    fun openReaderFromViewModel(viewModel: BaseViewModel, param: ReaderOpenRequest)

    fun clearSession()

    /** The home screens open the reader through their view model under these names. */
    fun open(viewModel: BaseViewModel, param: ReaderOpenRequest) = openReaderFromViewModel(viewModel, param)

    fun openReader(viewModel: BaseViewModel, param: ReaderOpenRequest) = openReaderFromViewModel(viewModel, param)

    /** Read through the alias ReaderModuleAccessor2, which can't reach the nested class itself. */
    companion object {
        fun ReaderOpenRequest(
            bookId: String,
            autoStartTts: Boolean = false,
            forceTtsMode: ProgressType = ProgressType.GREATER_PROGRESS,
            note: Note? = null,
        ): ReaderOpenRequest = readerOpenRequest(bookId, autoStartTts, forceTtsMode, note)
    }
}

/** The home screens name the accessor ReaderModuleAccessor2. */
typealias ReaderModuleAccessor2 = IReaderModuleAccessor

private typealias OpenRequest = IReaderModuleAccessor.ReaderOpenRequest

/** Builds a [IReaderModuleAccessor.ReaderOpenRequest] where the accessor is named by its alias ReaderModuleAccessor2. */
fun readerOpenRequest(
    bookId: String,
    autoStartTts: Boolean = false,
    forceTtsMode: ProgressType = ProgressType.GREATER_PROGRESS,
    note: Note? = null,
): IReaderModuleAccessor.ReaderOpenRequest = OpenRequest(bookId, autoStartTts, forceTtsMode, note)
