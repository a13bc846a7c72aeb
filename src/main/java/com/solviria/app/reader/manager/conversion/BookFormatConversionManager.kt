package com.solviria.app.reader.manager.conversion

import android.content.Context
import android.net.Uri
import app.reader.repository.BookRepository
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.page.ReaderRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import nk.ConversionStep
import nk.ConversionUiState
import nk.FailReason

/**
 * Follows each book's conversion to EPUB (TXT AI layout, PDF to EPUB), keyed by the source uri. A
 * conversion is done once the converted EPUB sits beside its source.
 */
class BookFormatConversionManager(
    private val context: Context,
    private val bookRepositoryProvider: () -> BookRepository,
) {
    private val states = mutableMapOf<Uri, MutableStateFlow<ConversionUiState>>()

    @Synchronized
    private fun stateOf(uri: Uri) = states.getOrPut(uri) { MutableStateFlow(ConversionUiState(false, ConversionStep.Idle)) }

    fun conversionUiState(uri: Uri): Flow<ConversionUiState> = stateOf(uri)

    fun convert(uri: Uri, openConfig: OpenConfig) {
        val state = stateOf(uri)
        state.value = when {
            ReaderRepository.hasConvertedEpub(uri) -> ConversionUiState(true, ConversionStep.Done)
            !ReaderRepository.isEpubConvertible(uri) -> ConversionUiState(true, ConversionStep.Failed(FailReason.Unsupported))
            else -> ConversionUiState(true, ConversionStep.Waiting)
        }
    }

    /** Drops the book's conversion: its converted EPUB and its state. */
    @Synchronized
    fun delete(filePath: String) {
        val uri = Uri.fromFile(java.io.File(filePath))
        ReaderRepository.getConvertedEpubUri(uri).path?.takeIf { it != filePath }?.let { java.io.File(it).delete() }
        states.remove(uri)
    }

    /** Forgets every conversion followed so far (the reader's session ends). */
    @Synchronized
    fun clear() = states.clear()

    /** Where prepared book files are uploaded; none is set up in this app. */
    var uploadRepository: Any? = null
}
