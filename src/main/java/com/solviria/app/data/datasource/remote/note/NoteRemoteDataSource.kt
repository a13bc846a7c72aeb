/*
 * Declares suspend remote operations on notes: uploading, adding, updating, merging and deleting
 * them, and reading a note profile, the books with notes, and one book's notes by page, each
 * wrapped in a Result.
 */
package com.solviria.app.data.datasource.remote.note

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.dto.response.note.AddNoteDTO
import com.solviria.app.data.model.dto.response.note.BookWithNoteDTO
import com.solviria.app.data.model.dto.response.note.CombineNoteDTO
import com.solviria.app.data.model.dto.response.note.NoteProfileDTO
import com.solviria.app.data.model.dto.response.note.NotesDTO

interface NoteRemoteDataSource {
    suspend fun uploadNotes(notes: List<Note>): Result<List<AddNoteDTO>>

    suspend fun deleteNote(noteId: String): Result<Any>

    suspend fun getNoteProfile(): Result<NoteProfileDTO>

    suspend fun getBooksWithNotes(): Result<List<BookWithNoteDTO>>

    suspend fun updateNote(note: Note): Result<Any>

    /**
     * Sends the merged note together with the listed server note ids in one call.
     */
    suspend fun mergeNotes(
        addNote: Note,
        deletedNoteIdFromServerList: List<String>
    ): Result<CombineNoteDTO>

    suspend fun addNote(note: Note): Result<AddNoteDTO>

    /**
     * startTime and startId are both nullable, so a page can be requested without either.
     */
    suspend fun getNotesPage(
        bookId: String,
        startTime: Long?,
        startId: String?
    ): Result<NotesDTO>
}
