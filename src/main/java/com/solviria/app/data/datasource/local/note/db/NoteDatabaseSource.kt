/*
 * Implements note storage over a note DAO that is looked up from the app database manager on every
 * call. Each method forwards to the DAO; when no database is present, writes do nothing, lookups
 * return null, and list or map reads return empty.
 */
package com.solviria.app.data.datasource.local.note.db

import com.solviria.data.db.manager.AppDBManager
import com.solviria.data.db.entity.NoteEntity
import data.dao.NoteDao

internal class NoteDatabaseSource(
    private val appDBManager: AppDBManager
) : NoteDataSource {

    private val noteDao: NoteDao?
        get() = appDBManager.database?.noteDao()

    override suspend fun deleteNotes(ids: List<String>) {
        noteDao?.deleteByIds(ids)
    }

    override suspend fun deleteNote(id: String) {
        noteDao?.deleteById(id)
    }

    override suspend fun getBookIdsOfUnSyncedNotes(): List<String> {
        // Filters in memory: loads every note, keeps those whose synced is 0, and returns each
        // book id once, so unsynced notes on books A, A, B give [A, B].
        return noteDao?.getAll()?.filter { it.synced == 0 }?.map { it.bookId }?.distinct() ?: emptyList()
    }

    override suspend fun softDeleteNote(noteId: String) {
        noteDao?.softDeleteById(noteId)
    }

    override suspend fun getNotesByBookId(bookId: String): List<NoteEntity> {
        return noteDao?.getNotesByBookId(bookId) ?: emptyList()
    }

    override suspend fun getNotesGroupedByBookId(): Map<String, List<NoteEntity>> {
        return noteDao?.getNotesGroupedByBookId() ?: emptyMap()
    }

    override suspend fun saveNote(note: NoteEntity) {
        noteDao?.insert(note)
    }

    override suspend fun getNoteById(id: String): NoteEntity? {
        return noteDao?.getById(id)
    }

    override suspend fun updateNote(note: NoteEntity) {
        noteDao?.update(note)
    }

    override suspend fun replaceBookIds(oldBookId: String, newBookId: String) {
        noteDao?.replaceBookIds(oldBookId, newBookId)
    }

}
