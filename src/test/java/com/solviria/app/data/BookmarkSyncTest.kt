/*
 * Runs BookmarkRepository end to end against a real local database and an in-process backend
 * reached through Retrofit. Every repository launches its sync work on a scope tied to one
 * SupervisorJob, and settle joins those children before any assertion. The first test adds, lists
 * and deletes an EPUB bookmark, and the server keeps the record with a deleted flag. In the
 * second, another repository uploads TXT and PDF bookmarks and the local table is cleared. One
 * bookmark is then added while the server is down, the server is restarted and the TXT type is
 * synced, so both the pull and the pending upload can be checked.
 */
package com.solviria.app.data

import android.app.Application
import app.api.BookmarkSyncApi
import backend.BackendServer
import com.solviria.app.core.env.Environment
import com.solviria.app.data.datasource.local.bookmark.db.BookmarkDatabaseSource
import com.solviria.app.data.datasource.remote.bookmark.BookmarkApiDataSource
import com.solviria.app.data.model.mapper.toBookmark
import com.solviria.app.data.model.mapper.toReaderBookmark
import com.solviria.app.data.repository.bookmark.BookmarkRepository
import com.solviria.app.reader.model.bookmark.BookmarkDraft
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BookmarkSyncTest {
    /**
     * Started at construction because the Retrofit client needs its base URL.
     */
    private val server = BackendServer().start()
    private val db = ReadinDatabase.create(RuntimeEnvironment.getApplication(), Environment.PRODUCTION, "bookmark-sync")
    private val manager = object : AppDBManager {
        override val database: ReadinDatabase = db
        override fun databaseStateFlow() = MutableStateFlow<ReadinDatabase?>(db)
        override suspend fun migrateGuestDataIfExists(guestUserId: String?, newUserId: String?) = Unit
        override fun releaseDatabase(userId: String) = Unit
    }
    private val job = SupervisorJob()
    private val api = RetrofitClient(server.baseUrl).create(BookmarkSyncApi::class.java)
    private fun repository() = BookmarkRepository(
        CoroutineScope(Dispatchers.IO + job), BookmarkDatabaseSource(manager), BookmarkApiDataSource(api), { 7_000L },
    )
    private val repository = repository()

    @After
    fun tearDown() {
        server.stop()
        ReadinDatabase.release("bookmark-sync")
    }

    /**
     * Children can launch further children while being joined, so the loop re-checks until every
     * child is complete.
     */
    private fun settle() = runBlocking { while (job.children.any { !it.isCompleted }) job.children.forEach { it.join() } }

    @Test
    fun aReaderBookmarkIsKeptSyncedAndDeleted() {
        val draft = BookmarkDraft(bookId = BOOK, type = ReaderBookmarkType.EPUB, title = "Chapter 1", cfi = "epubcfi(/6/4!/4/2)", content = "Call me Ishmael.")
        repository.addBookmark(draft.toBookmark("b1", 1_000L))
        settle()

        val listed = repository.getBookmarkListFlow(BOOK).value.map { it.toReaderBookmark() }
        assertEquals(listOf("epubcfi(/6/4!/4/2)"), listed.map { it.cfi })
        assertEquals(ReaderBookmarkType.EPUB, listed.single().type)
        // After settling, the bookmark exists on the server with deleted false.
        assertEquals(false, server.bookmarks.books.getValue(BOOK).getValue("b1")["deleted"])

        // The local list empties, while the server keeps the record and marks it deleted.
        repository.deleteBookmarks(listed.map { it.toBookmark() })
        settle()
        assertTrue(repository.getBookmarkListFlow(BOOK).value.isEmpty())
        assertEquals(true, server.bookmarks.books.getValue(BOOK).getValue("b1")["deleted"])
    }

    @Test
    fun pullBringsOtherDevicesBookmarksOfThisTypeAndPendingOnesStay() = runBlocking {
        // Another device adds a TXT and a PDF bookmark, then this device syncs its TXT reader offline first.
        val other = repository()
        other.addBookmark(BookmarkDraft(bookId = BOOK, type = ReaderBookmarkType.TXT, title = "One", content = "txt").toBookmark("t1", 1L))
        other.addBookmark(BookmarkDraft(bookId = BOOK, type = ReaderBookmarkType.PDF, title = "Two", pageIndex = 3).toBookmark("p1", 2L))
        settle()
        // Clearing the local table leaves the other device's bookmarks only on the server.
        db.bookmarkDao().clear()

        val port = server.port
        // With the server down, m1 can only be stored locally, waiting to be uploaded.
        server.stop()
        repository.addBookmark(BookmarkDraft(bookId = BOOK, type = ReaderBookmarkType.TXT, title = "Mine").toBookmark("m1", 3L))
        settle()
        // Restarts on the same port so the client's base URL still reaches it.
        server.start(port)
        repository.sync(BOOK, ReaderBookmarkType.TXT.value)

        // Locally t1 is pulled and m1 kept, while p1 is not pulled because only the TXT type was
        // synced.
        assertEquals(setOf("t1", "m1"), repository.getBookmarkListFlow(BOOK).value.map { it.id }.toSet())
        // The server holds all three, including m1, which was uploaded during the sync.
        assertEquals(setOf("t1", "p1", "m1"), server.bookmarks.books.getValue(BOOK).keys)
    }

    private companion object {
        const val BOOK = "book-1"
    }
}
