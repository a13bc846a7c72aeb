package com.solviria.app.data.repository.note

import com.solviria.app.data.model.domain.note.Note
import kotlinx.coroutines.flow.StateFlow

/** The user's notes: kept on the device first, then synced with the server. */
interface INoteRepository {
    /** Visible notes of all books. */
    val totalNoteCountFlow: StateFlow<Int>

    /** A book's visible notes; refreshed by [loadLocalNoteList] and every change. */
    fun getNoteListFlow(bookId: String): StateFlow<List<Note>>

    suspend fun syncGetLocalNoteList(bookId: String): List<Note>

    fun loadLocalNoteList(bookId: String)

    /** Pushes the book's pending changes, then pulls the server's notes. */
    fun syncNotesByBookId(bookId: String)

    fun addNote(note: Note)

    fun updateNote(note: Note)

    fun deleteNote(noteId: String)

    /** [note] replaces the notes [deletedNoteIds] (local ids). */
    fun mergeNotes(note: Note, deletedNoteIds: List<String>)

    /** Counts the notes kept on the device again, into [totalNoteCountFlow]. */
    suspend fun refreshTotalNoteCount()
}
