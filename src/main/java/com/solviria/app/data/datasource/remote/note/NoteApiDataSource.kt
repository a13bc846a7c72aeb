/*
 * Maps Note models onto NoteApi requests, each wrapped in apiCall. Notes are addressed in two
 * ways: by the local id in a batch upload, and by noteIdFromServer for an edit. The shared
 * toRequest builds the add body for single adds and merges. getNotesPage always asks for a fixed
 * page size.
 */
package com.solviria.app.data.datasource.remote.note

import app.api.NoteApi
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.apiCall
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.dto.request.note.AddNoteRequest
import com.solviria.app.data.model.dto.request.note.BatchAddNoteRequest
import com.solviria.app.data.model.dto.request.note.CombineNoteRequest
import com.solviria.app.data.model.dto.request.note.EditNoteRequest

/** Notes on the server, through [NoteApi]. */
class NoteApiDataSource(private val api: NoteApi) : NoteRemoteDataSource {
    /**
     * All notes go in one batch call; unlike addNote, each entry carries the note's local id.
     */
    override suspend fun uploadNotes(notes: List<Note>) = apiCall {
        api.addNotesBatch(notes.map {
            // The arguments are positional, so their order must match BatchAddNoteRequest's
            // constructor; the type is sent as its value.
            BatchAddNoteRequest(it.id, it.bookId, it.completeCfi, it.originalText, it.chapter, it.type.value, it.note, it.createdAt, it.updatedAt)
        })
    }

    override suspend fun deleteNote(noteId: String): Result<Any> = apiCall { api.deleteNote(noteId) }

    override suspend fun getNoteProfile() = apiCall { api.getNoteProfile() }

    override suspend fun getBooksWithNotes() = apiCall { api.getNotebooks() }

    /**
     * The server-side id picks the note; a note with none is sent with an empty id.
     */
    override suspend fun updateNote(note: Note): Result<Any> = apiCall {
        api.editNote(
            note.noteIdFromServer.orEmpty(),
            EditNoteRequest(note.completeCfi, note.originalText, note.chapter, note.type.value, note.note, note.updatedAt),
        )
    }

    /**
     * One call both adds the merged note and names the server ids of the notes it replaces.
     */
    override suspend fun mergeNotes(addNote: Note, deletedNoteIdFromServerList: List<String>) =
        apiCall { api.combineNotes(CombineNoteRequest(addNote.toRequest(), deletedNoteIdFromServerList)) }

    override suspend fun addNote(note: Note) = apiCall { api.addNote(note.toRequest()) }

    /** A missing startId goes as an empty one: the first page. */
    override suspend fun getNotesPage(bookId: String, startTime: Long?, startId: String?) =
        apiCall { api.getNotesPage(bookId, startTime, startId.orEmpty(), PAGE_SIZE) }

    /**
     * Builds the add body without any id; both addNote and mergeNotes use it.
     */
    private fun Note.toRequest() =
        AddNoteRequest(bookId, completeCfi, originalText, chapter, type.value, note, createdAt, updatedAt)

    private companion object {
        // Sent as the page size on every getNotesPage call.
        const val PAGE_SIZE = 50
    }
}
