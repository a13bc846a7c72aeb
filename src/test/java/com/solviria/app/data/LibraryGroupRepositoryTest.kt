/*
 * Runs LibraryGroupRepository against BackendServer and a real ReadinDatabase. It checks that
 * group changes land both on the server and in the local group table, and that failed server calls
 * leave the table untouched. setUp builds an AppDBManager that always returns the one test
 * database, so GroupDatabaseSource writes to the same db the assertions query; its guest-migration
 * and release hooks do nothing. tearDown releases the named database and stops the server after
 * each test.
 */
package com.solviria.app.data

import com.solviria.app.core.env.Environment
import android.app.Application
import app.api.BookGroupApi
import backend.BackendServer
import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.local.group.db.GroupDatabaseSource
import com.solviria.app.data.datasource.remote.group.GroupApiDataSource
import com.solviria.app.data.repository.book.LibraryGroupRepository
import com.solviria.data.db.ReadinDatabase
import com.solviria.data.db.manager.AppDBManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import network.RetrofitClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryGroupRepositoryTest {
    /**
     * Built per test instance and started in setUp, so each test begins with a fresh server
     * holding no books or groups.
     */
    private val server = BackendServer()
    private lateinit var db: ReadinDatabase
    private lateinit var repository: LibraryGroupRepository

    @Before
    fun setUp() {
        server.start()
        // The name "group-test" is the key that tearDown passes to ReadinDatabase.release; the two
        // must match.
        db = ReadinDatabase.create(RuntimeEnvironment.getApplication(), Environment.PRODUCTION, "group-test")
        val manager = object : AppDBManager {
            override val database: ReadinDatabase = db
            override fun databaseStateFlow() = kotlinx.coroutines.flow.MutableStateFlow<ReadinDatabase?>(db)
            override suspend fun migrateGuestDataIfExists(guestUserId: String?, newUserId: String?) = Unit
            override fun releaseDatabase(userId: String) = Unit
        }
        val api = RetrofitClient(server.baseUrl).create(BookGroupApi::class.java)
        repository = LibraryGroupRepository(CoroutineScope(Dispatchers.IO), GroupApiDataSource(api), GroupDatabaseSource(manager))
    }

    @After
    fun tearDown() {
        ReadinDatabase.release("group-test")
        server.stop()
    }

    @Test
    fun groupBooks() = runBlocking {
        // The book must exist on the server first; a move of an unknown book fails with 404, as
        // the second test shows.
        server.books["b1"] = mutableMapOf("bookId" to "b1", "title" to "Book one")
        val created = repository.createGroup("Novels") as Result.Success
        val moved = repository.moveBooksToGroup(listOf("b1"), created.data.groupId)

        assertTrue(moved is Result.Success)
        // The move is checked on the server side: the book's record now carries the new group's
        // id.
        assertEquals(created.data.groupId, server.books["b1"]?.get("groupId"))
        assertEquals(listOf("Novels"), db.libraryGroupDao().getAll().map { it.groupName })
        // forceRequestNet = true refetches groups from the server, so the wrapper flow read next
        // reflects that fetch.
        repository.getAllDisplayGroupList(forceRequestNet = true)
        assertEquals(listOf("Novels"), repository.getAllDisplayGroupListWrapperFlow().value.data.map { it.name })
    }

    @Test
    fun failedServerCallsLeaveTheDatabaseAlone() = runBlocking {
        val created = repository.createGroup("Novels") as Result.Success
        // A second group with the same name is expected to be rejected with HTTP 409.
        val duplicate = repository.createGroup("Novels")
        // No group has id 99, so the rename yields 404.
        val rename = repository.renameGroup("Poems", 99)
        // The group exists but book "missing" was never put on the server, so this move also
        // yields 404.
        val move = repository.moveBooksToGroup(listOf("missing"), created.data.groupId)

        assertEquals(409, (duplicate as Result.Failed).errorCode)
        assertEquals(404, (rename as Result.Failed).errorCode)
        assertEquals(404, (move as Result.Failed).errorCode)
        // Only the first create reached the table; none of the three failures added or renamed a
        // row.
        assertEquals(listOf("Novels"), db.libraryGroupDao().getAll().map { it.groupName })

        assertTrue(repository.deleteGroup(listOf(created.data.groupId)) is Result.Success)
        assertTrue(db.libraryGroupDao().getAll().isEmpty())
        // Deletion removes the group from both the local table and the server's groups map.
        assertNull(server.groups[created.data.groupId])
    }
}
