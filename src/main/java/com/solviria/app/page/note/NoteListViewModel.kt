package com.solviria.app.page.note

import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.note.INoteRepository
import com.solviria.app.moduleaccessor.reader.IReaderModuleAccessor
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor
import com.solviria.app.resource.R
import kotlinx.coroutines.flow.Flow
import org.readium.r2.shared.publication.Publication

/** The notes of one book, outside the reader: list, delete, and open the reader at a note. */
class NoteListViewModel(
    private val noteRepository: INoteRepository,
    private val bookRepository: IBookRepository,
    private val readerModuleAccessor: IReaderModuleAccessor
) : BaseViewModel() {

    fun observeNotes(bookId: String): Flow<List<Note>> = noteRepository.getNoteListFlow(bookId)

    /** The notes kept on this device. */
    fun loadNotes(bookId: String) = noteRepository.loadLocalNoteList(bookId)

    /** Brings the book's notes and underlines in from the server. */
    fun loadUnderlines(bookId: String) = noteRepository.syncNotesByBookId(bookId)

    fun deleteNote(note: Note) = noteRepository.deleteNote(note.id)

    /** Null when the book or its file is gone, or the file does not open. */
    suspend fun getPublicationByBookId(bookId: String): Publication? {
        val path = bookRepository.getBookById(bookId)?.localFilePath
        return if (path.isNullOrBlank()) null else ReaderModuleAccessor.getPublication(path)
    }

    /** A deleted book cannot be opened; otherwise the reader opens at the note. */
    fun onNoteClick(isShowBookDeleted: Boolean, note: Note) {
        if (isShowBookDeleted) {
            showToast(R.string.str_book_deleted)
            return
        }
        readerModuleAccessor.openReaderFromViewModel(
            this,
            IReaderModuleAccessor.ReaderOpenRequest(bookId = note.bookId, note = note)
        )
    }
}
