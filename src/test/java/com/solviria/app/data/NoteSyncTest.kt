/*
 * Checks NoteRepository's two-way note sync between a real ReadinDatabase and BackendServer. Local
 * adds upload in the background, and notes added elsewhere download on sync. While the server is
 * down, the device's edits and deletes still reach it later and win over the server's copy. The
 * repository's background work runs on a scope whose SupervisorJob is held in job, so settle() can
 * wait for every launched child before the server is inspected. Changes from another device are
 * simulated by calling server.notes.route directly.
 */
package com.solviria.app.data

import android.app.Application
import app.api.NoteApi
import backend.BackendServer
import com.solviria.app.core.env.Environment
import com.solviria.app.data.datasource.local.note.db.NoteDatabaseSource
import com.solviria.app.data.datasource.remote.note.NoteApiDataSource
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.enums.NoteType
import com.solviria.app.data.repository.note.NoteRepository
import com.solviria.data.db.ReadinDatabase
import com.solviria.data.db.manager.AppDBManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import network.RetrofitClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NoteSyncTest {
    private val server = BackendServer().start()
    private val db = ReadinDatabase.create(RuntimeEnvironment.getApplication(), Environment.PRODUCTION, "note-sync")
    private val manager = object : AppDBManager {
        override val database: ReadinDatabase = db
        override fun databaseStateFlow() = MutableStateFlow<ReadinDatabase?>(db)
        override suspend fun migrateGuestDataIfExists(guestUserId: String?, newUserId: String?) = Unit
        override fun releaseDatabase(userId: String) = Unit
    }
    /**
     * Held separately so settle() can walk its children; as a SupervisorJob, one failing child,
     * such as an upload while the server is down, does not cancel the others.
     */
    private val job = SupervisorJob()
    private val repository = NoteRepository(
        CoroutineScope(Dispatchers.IO + job), NoteDatabaseSource(manager),
        NoteApiDataSource(RetrofitClient(server.baseUrl).create(NoteApi::class.java)), { 5_000L },
    )

    @After
    fun tearDown() {
        server.stop()
        ReadinDatabase.release("note-sync")
    }

    /**
     * All notes share BOOK and timestamps of 1; the cfi is built from id so each note has its own
     * position.
     */
    private fun note(id: String, text: String) =
        Note(id = id, bookId = BOOK, completeCfi = "cfi-$id", originalText = text, type = NoteType.NOTE, createdAt = 1, updatedAt = 1)

    /**
     * Loops because joining children can let new children be launched; it returns only after a
     * check finds no incomplete child.
     */
    private fun settle() = runBlocking { while (job.children.any { !it.isCompleted }) job.children.forEach { it.join() } }

    /**
     * single() throws unless exactly one server note has this text, so each test gives its notes
     * distinct texts.
     */
    private fun serverNote(text: String) = server.notes.notes.values.single { it["originalText"] == text }

    @Test
    fun notesGoUpAndComeDown() = runBlocking {
        repository.addNote(note("local-1", "mine"))
        settle()
        // Another device's note reaches the server.
        server.notes.route("POST", "/api/reading/notes", emptyMap(), mapOf("bookId" to BOOK, "completeCfi" to "c9", "originalText" to "theirs", "type" to 2))
        repository.sync(BOOK)

        // The uploaded local note now records the server's id; note-1 is the first id this fresh
        // server assigns.
        assertEquals("note-1", repository.syncGetLocalNoteList(BOOK).single { it.id == "local-1" }.noteIdFromServer)
        assertEquals(setOf("mine", "theirs"), repository.getNoteListFlow(BOOK).value.map { it.originalText }.toSet())
        // The count covers both the local note and the downloaded one.
        assertEquals(2, repository.totalNoteCountFlow.value)
    }

    @Test
    fun pendingLocalChangesWinAndServerDeletesReachTheDevice() = runBlocking {
        listOf(note("a", "keep"), note("b", "edit"), note("c", "drop"), note("d", "gone")).forEach { repository.addNote(it) }
        settle()
        // Offline: the server's copy of "edit" changes while the device edits it too.
        serverNote("edit")["note"] = "server text"
        // Saved so the server restarts on the port the repository's Retrofit client was built
        // with.
        val port = server.port
        server.stop()
        // The server is stopped, so this edit cannot upload yet; settle() only waits for the
        // attempt to finish.
        repository.updateNote(repository.syncGetLocalNoteList(BOOK).single { it.id == "b" }.copy(note = "device text"))
        repository.deleteNote("c")
        settle()
        server.start(port)
        // Deletes "gone" on the server while the device still holds it; the next sync must remove
        // it locally.
        server.notes.route("DELETE", "/api/reading/notes/" + serverNote("gone")["noteId"], emptyMap(), null)
        repository.sync(BOOK)

        val local = repository.syncGetLocalNoteList(BOOK)
        // c was deleted on the device and d on the server, so only a and b remain.
        assertEquals(listOf("a", "b"), local.map { it.id }.sorted())
        assertEquals("device text", local.single { it.id == "b" }.note)
        // The device's pending edit replaced the server's concurrent change, not the reverse.
        assertEquals("device text", serverNote("edit")["note"])
        // The device's delete shows on the server as status 1 on a record that still exists.
        assertEquals(1, serverNote("drop")["status"])
    }

    private companion object {
        const val BOOK = "book-1"
    }
}
