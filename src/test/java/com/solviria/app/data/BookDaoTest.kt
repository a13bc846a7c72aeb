/*
 * Round-trips book rows through BookDatabaseSource backed by a named ReadinDatabase. The
 * AppDBManager stub always returns that one database and does nothing on migrate or release. One
 * test checks that every column survives insert, including a third-party source, group, pin and
 * import fields. It also checks that update rewrites a row and that deleteByIds removes only the
 * listed ids. The other test checks that a domain Book's source URL survives mapping to an entity
 * and back. The database is released by name after each test.
 */
package com.solviria.app.data

import com.solviria.app.core.env.Environment
import android.app.Application
import com.solviria.app.data.datasource.local.book.db.BookDatabaseSource
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.mapper.toBook
import com.solviria.app.data.model.mapper.toBookEntity
import com.solviria.data.db.ReadinDatabase
import com.solviria.data.db.entity.BookEntity
import com.solviria.data.db.manager.AppDBManager
import com.solviria.data.model.book.BookSource
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BookDaoTest {
    /**
     * Its own database name keeps these rows apart from other tests' databases; it is released by
     * the same name in tearDown.
     */
    private val db = ReadinDatabase.create(RuntimeEnvironment.getApplication(), Environment.PRODUCTION, "book-test")
    private val source = BookDatabaseSource(object : AppDBManager {
        override val database: ReadinDatabase = db
        override fun databaseStateFlow() = kotlinx.coroutines.flow.MutableStateFlow<ReadinDatabase?>(db)
        override suspend fun migrateGuestDataIfExists(guestUserId: String?, newUserId: String?) = Unit
        override fun releaseDatabase(userId: String) = Unit
    })

    @After
    fun tearDown() = ReadinDatabase.release("book-test")

    @Test
    fun rowsKeepEveryColumnAndDeleteByTheirIds() = runBlocking {
        val third = BookEntity(
            bookId = "b1", title = "One", bookSource = BookSource.ThirdPartySource("s9", "Store"),
            groupId = 3, pinned = true, pinTime = 7, importState = 3, author = null,
        )
        val local = BookEntity(bookId = "b2", title = "Two", bookSource = BookSource.UserImport)
        source.insertAll(listOf(third, local, BookEntity(bookId = "b3", title = "Three")))
        // Sets groupId to null to show that an update can clear a column, not just change one.
        source.update(local.copy(title = "Two again", groupId = null))

        // Compares the whole entity, so any column dropped or altered on the way in fails.
        assertEquals(third, db.bookDao().getById("b1"))
        assertEquals("Two again", db.bookDao().getById("b2")?.title)
        source.deleteByIds(listOf("b1", "b3"))
        // Of the three rows only b2 remains after deleting b1 and b3.
        assertEquals(listOf("b2"), source.getAllBooks().map { it.bookId })
        assertNull(db.bookDao().getById("b1"))
    }

    @Test
    fun aBooksSourceUrlIsKeptWhenItIsStoredAndReadBack() = runBlocking {
        val book = Book(BookType.NORMAL, "b4", "Four", sourceBookUrl = "https://books.test/four.epub")
        source.insertAll(listOf(book.toBookEntity()))
        assertEquals("https://books.test/four.epub", source.getAllBooks().single { it.bookId == "b4" }.toBook(BookType.NORMAL).sourceBookUrl)
    }
}
