/*
 * Declares suspending operations on stored notes: save, update, look up by id or book, group by
 * book, soft or hard delete, find books with unsynced notes, and move notes between book ids.
 */
package com.solviria.app.data.datasource.local.note.db

import com.solviria.data.db.entity.NoteEntity

internal interface NoteDataSource {
    suspend fun saveNote(note: NoteEntity)

    suspend fun getNoteById(id: String): NoteEntity?

    suspend fun getNotesByBookId(bookId: String): List<NoteEntity>

    suspend fun getNotesGroupedByBookId(): Map<String, List<NoteEntity>>

    suspend fun softDeleteNote(noteId: String)

    suspend fun getBookIdsOfUnSyncedNotes(): List<String>

    suspend fun updateNote(note: NoteEntity)

    suspend fun deleteNote(id: String)

    suspend fun deleteNotes(ids: List<String>)

    suspend fun replaceBookIds(oldBookId: String, newBookId: String)
}
