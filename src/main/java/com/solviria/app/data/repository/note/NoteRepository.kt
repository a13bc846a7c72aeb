/*
 * Keeps a per-book StateFlow of visible notes and a total count, both rebuilt from the database.
 * Local edits are written under one Mutex, then sync runs: it holds the lock for push and pull and
 * refreshes after releasing it. A stored note's server id decides how it is handled. With no
 * server id, push creates the note and a local delete is a hard delete. With one, push updates or
 * deletes it, and a local delete is a soft delete. mergeNotes calls the server directly inside the
 * lock instead of going through push.
 */
package com.solviria.app.data.repository.note

import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.local.note.db.NoteDataSource
import com.solviria.app.data.datasource.remote.note.NoteRemoteDataSource
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.enums.NoteStatus
import com.solviria.app.data.model.mapper.toNote
import com.solviria.app.data.model.mapper.toNoteEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

/**
 * Every change is written locally as unsynced, then pushed. A sync pushes the book's pending
 * changes first, then pulls: a server note replaces a synced local copy, an unsynced local copy
 * wins (it was just pushed, or stays pending), a note the server marks deleted or no longer has
 * is removed unless it is pending.
 */
internal class NoteRepository(
    private val scope: CoroutineScope,
    private val local: NoteDataSource,
    private val remote: NoteRemoteDataSource,
    private val currentTimeMillis: () -> Long = System::currentTimeMillis,
) : INoteRepository {
    private val mutex = Mutex()
    /**
     * Guarded by synchronized because getNoteListFlow is not suspending and may be called from any
     * thread. Each book's flow is created once and reused.
     */
    private val bookFlows = HashMap<String, MutableStateFlow<List<Note>>>()
    private val _total = MutableStateFlow(0)
    override val totalNoteCountFlow: StateFlow<Int> = _total

    override fun getNoteListFlow(bookId: String): StateFlow<List<Note>> =
        synchronized(bookFlows) { bookFlows.getOrPut(bookId) { MutableStateFlow(emptyList()) } }

    /**
     * Two filters apply: the entity's isDelete must be 0, and the status must be NORMAL. A
     * soft-deleted note stays stored until push removes it, but never shows here.
     */
    override suspend fun syncGetLocalNoteList(bookId: String): List<Note> =
        local.getNotesByBookId(bookId).filter { it.isDelete == 0 }.map { it.toNote() }.filter { it.status == NoteStatus.NORMAL }

    override fun loadLocalNoteList(bookId: String) {
        scope.launch { refresh(bookId) }
    }

    override fun syncNotesByBookId(bookId: String) {
        scope.launch { sync(bookId) }
    }

    /**
     * When the incoming note has no server id, the stored one is filled in. An edit of a note
     * already pushed as "abc" therefore keeps "abc", and push sends an update rather than a second
     * create.
     */
    override fun addNote(note: Note) = change(note.bookId) {
        // The reader saves an edited note as an add: the stored note's server id is kept.
        local.saveNote(note.copy(noteIdFromServer = note.noteIdFromServer ?: local.getNoteById(note.id)?.noteId, synced = false).toNoteEntity())
    }

    override fun updateNote(note: Note) = change(note.bookId) {
        // The reader's highlights carry no server id: the stored note's is kept.
        val serverId = note.noteIdFromServer ?: local.getNoteById(note.id)?.noteId
        local.saveNote(note.copy(noteIdFromServer = serverId, synced = false, updatedAt = currentTimeMillis()).toNoteEntity())
    }

    override fun deleteNote(noteId: String) {
        scope.launch {
            // An unknown note id gives null, and no sync runs.
            val bookId = markDeleted(noteId) ?: return@launch
            sync(bookId)
        }
    }

    override fun mergeNotes(note: Note, deletedNoteIds: List<String>) {
        scope.launch {
            mutex.withLock {
                // Server ids are read before the local rows are deleted, since they are gone
                // afterwards. Notes that were never pushed have no server id and drop out of this
                // list.
                val serverIds = deletedNoteIds.mapNotNull { local.getNoteById(it)?.noteId }
                val result = remote.mergeNotes(note, serverIds)
                // The local rows are removed whatever the server answers. On failure, placeholders
                // keep the server-side deletes pending.
                local.deleteNotes(deletedNoteIds)
                val merged = if (result is Result.Success) note.copy(noteIdFromServer = result.data.noteId, synced = true) else note.copy(synced = false)
                // Unmerged on the server: the removed notes go as pending deletes.
                if (result !is Result.Success) serverIds.forEach { local.saveNote(tombstone(it, note.bookId)) }
                local.saveNote(merged.toNoteEntity())
            }
            refresh(note.bookId)
        }
    }

    /**
     * The lock is released before sync, because sync takes the same non-reentrant Mutex.
     */
    private fun change(bookId: String, write: suspend () -> Unit) {
        scope.launch {
            mutex.withLock { write() }
            sync(bookId)
        }
    }

    /** Soft-deletes the note; a note the server never had is gone at once. Gives its book. */
    private suspend fun markDeleted(noteId: String): String? = mutex.withLock {
        val entity = local.getNoteById(noteId) ?: return null
        // A note with no server id is removed outright. Any other note is kept with status DELETED
        // and synced 0, so the next push sends a remote delete.
        if (entity.noteId == null) local.deleteNote(noteId)
        else local.saveNote(entity.copy(status = NoteStatus.DELETED.value, synced = 0, updatedAt = currentTimeMillis()))
        entity.bookId
    }

    /**
     * Builds a stored row, with id "deleted-" plus the server id, that push reads as DELETED with
     * a server id. Push then calls remote.deleteNote and removes the row once that succeeds.
     */
    private fun tombstone(serverId: String, bookId: String) = Note(
        id = "deleted-$serverId", noteIdFromServer = serverId, bookId = bookId, completeCfi = "-",
        type = com.solviria.app.data.model.enums.NoteType.UNKNOWN, status = NoteStatus.DELETED,
    ).toNoteEntity()

    /** Pushes pending changes, then pulls every page of the book's notes. */
    suspend fun sync(bookId: String) {
        mutex.withLock {
            push(bookId)
            pull(bookId)
        }
        refresh(bookId)
    }

    private suspend fun push(bookId: String) {
        val pending = local.getNotesByBookId(bookId).map { it.toNote() }.filter { !it.synced }
        // Deletes are handled first. A note with no server id is dropped locally with no call. A
        // remote delete that fails keeps the row for the next push.
        val (deleted, alive) = pending.partition { it.status == NoteStatus.DELETED }
        deleted.forEach { note ->
            val id = note.noteIdFromServer
            if (id == null || remote.deleteNote(id) is Result.Success) local.deleteNote(note.id)
        }
        // A note with a server id is sent as an update. Notes without one go in a single batch
        // upload.
        val (edited, created) = alive.partition { it.noteIdFromServer != null }
        edited.forEach { note ->
            if (remote.updateNote(note) is Result.Success) local.saveNote(note.copy(synced = true).toNoteEntity())
        }
        if (created.isNotEmpty()) {
            val result = remote.uploadNotes(created)
            if (result is Result.Success) {
                // Replies are matched to local notes by nativeNoteId. A created note missing from
                // the reply stays unsynced and is uploaded again on the next sync.
                val byLocalId = result.data.associateBy { it.nativeNoteId }
                created.forEach { note ->
                    byLocalId[note.id]?.let { local.saveNote(note.copy(noteIdFromServer = it.noteId, synced = true).toNoteEntity()) }
                }
            }
        }
    }

    private suspend fun pull(bookId: String) {
        val server = ArrayList<com.solviria.app.data.model.dto.response.note.NoteDTO>()
        var startTime: Long? = null
        var startId: String? = null
        while (true) {
            // A failed page ends the pull before anything is applied. A partial list therefore
            // never triggers the removals below.
            val page = (remote.getNotesPage(bookId, startTime, startId) as? Result.Success)?.data ?: return
            server += page.notes.orEmpty()
            // Paging stops when hasMore is not true or lastId is null. Otherwise the next page
            // starts from this page's lastTime and lastId.
            if (page.hasMore != true || page.lastId == null) break
            startTime = page.lastTime
            startId = page.lastId
        }
        val localByServerId = local.getNotesByBookId(bookId).filter { it.noteId != null }.associateBy { it.noteId!! }
        val serverIds = server.map { it.noteId }.toSet()
        server.forEach { dto ->
            val mine = localByServerId[dto.noteId]
            when {
                // An unsynced local copy wins over the server's version.
                mine != null && mine.synced == 0 -> Unit
                NoteStatus.from(dto.status) == NoteStatus.DELETED -> mine?.let { local.deleteNote(it.id) }
                else -> dto.toNoteEntity(mine?.id ?: UUID.randomUUID().toString())?.let { local.saveNote(it) }
            }
        }
        // Synced local notes that are absent from the server's full list are removed. Unsynced
        // notes stay.
        localByServerId.values.filter { it.synced != 0 && it.noteId !in serverIds }.forEach { local.deleteNote(it.id) }
    }

    private suspend fun refresh(bookId: String) {
        val notes = syncGetLocalNoteList(bookId)
        (getNoteListFlow(bookId) as MutableStateFlow).value = notes
        refreshTotalNoteCount()
    }

    override suspend fun refreshTotalNoteCount() {
        // Counts across all books, using the same conditions on entity fields as
        // syncGetLocalNoteList: isDelete 0 and status NORMAL.
        _total.value = local.getNotesGroupedByBookId().values.sumOf { list -> list.count { it.isDelete == 0 && it.status == NoteStatus.NORMAL.value } }
    }
}
