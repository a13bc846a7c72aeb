/*
 * Exercises DAO queries on a named ReadinDatabase, both directly and through the note and bookmark
 * database sources; a stub AppDBManager always supplies that database. The note tests cover soft
 * delete, moving notes to another book id, grouping by book, save versus update, and the list of
 * books with unsynced notes. Further tests cover bookmarks hidden while pending delete,
 * parsed-book updates, and reading-interval durations with their day sums. The database is
 * released by name after each test.
 */
package com.solviria.app.data

import android.app.Application
import com.solviria.app.core.env.Environment
import com.solviria.app.data.datasource.local.bookmark.db.BookmarkDatabaseSource
import com.solviria.app.data.datasource.local.note.db.NoteDatabaseSource
import com.solviria.app.data.model.domain.bookmark.BookmarkSyncState
import com.solviria.data.db.ReadinDatabase
import com.solviria.data.db.entity.BookmarkEntity
import com.solviria.data.db.entity.NoteEntity
import com.solviria.data.db.entity.ReadingIntervalRecordEntity
import com.solviria.data.db.manager.AppDBManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DaoSqlTest {
    private val db = ReadinDatabase.create(RuntimeEnvironment.getApplication(), Environment.PRODUCTION, "dao-test")
    private val manager = object : AppDBManager {
        override val database: ReadinDatabase = db
        override fun databaseStateFlow() = kotlinx.coroutines.flow.MutableStateFlow<ReadinDatabase?>(db)
        override suspend fun migrateGuestDataIfExists(guestUserId: String?, newUserId: String?) = Unit
        override fun releaseDatabase(userId: String) = Unit
    }

    @After
    fun tearDown() = ReadinDatabase.release("dao-test")

    /**
     * Each note gets a distinct cfi and a fixed type and status, so only the id and book vary.
     */
    private fun note(id: String, bookId: String) =
        NoteEntity(id = id, bookId = bookId, completeCfi = "cfi-$id", type = 1, status = 0)

    @Test
    fun notesSoftDeleteStaysAndGroupByBook() = runBlocking {
        val source = NoteDatabaseSource(manager)
        listOf(note("n1", "a"), note("n2", "a"), note("n3", "b")).forEach { source.saveNote(it) }
        // n2 is flagged as deleted rather than removed, and the notes of book b move to c.
        db.noteDao().softDeleteById("n2")
        db.noteDao().replaceBookIds("b", "c")

        // The soft-deleted row still exists, with isDelete 1.
        assertEquals(1, db.noteDao().getById("n2")?.isDelete)
        val grouped = db.noteDao().getNotesGroupedByBookId()
        assertEquals(setOf("a", "c"), grouped.keys)
        // Soft-deleted n2 is still grouped under a.
        assertEquals(listOf("n1", "n2"), grouped.getValue("a").map { it.id }.sorted())
        source.deleteNotes(listOf("n1", "n3"))
        // deleteNotes removes rows outright, so only n2 remains even though it was soft-deleted.
        assertEquals(listOf("n2"), db.noteDao().getAllIds())
    }

    @Test
    fun saveInsertsUpdateRewritesAndUnsyncedNotesGiveTheirBooks() = runBlocking {
        val source = NoteDatabaseSource(manager)
        source.updateNote(note("n0", "x")) // update never inserts
        source.saveNote(note("n1", "a"))
        source.saveNote(note("n2", "a").copy(synced = 1))
        source.saveNote(note("n3", "b"))
        source.saveNote(note("n4", "b"))
        source.updateNote(note("n1", "a").copy(note = "edited"))

        assertEquals(null, source.getNoteById("n0"))
        assertEquals("edited", source.getNoteById("n1")?.note)
        // n2 is excluded because it is synced. Book a is still listed through n1 and b through n3
        // and n4, and each book appears once.
        assertEquals(listOf("a", "b"), source.getBookIdsOfUnSyncedNotes().sorted())
    }

    @Test
    fun bookmarksPendingDeleteAreHiddenAndUnsyncedBooksListed() = runBlocking {
        val source = BookmarkDatabaseSource(manager)
        fun mark(id: String, book: String, state: BookmarkSyncState) =
            BookmarkEntity(id = id, bookId = book, bookType = "epub", page = 3, syncState = state.value)
        source.insertBookmark(mark("m1", "a", BookmarkSyncState.SYNCED))
        source.insertBookmark(mark("m2", "a", BookmarkSyncState.PENDING_DELETE))
        source.insertBookmark(mark("m3", "b", BookmarkSyncState.PENDING_CREATE))

        // m2, pending delete, is hidden, and m3 belongs to book b.
        assertEquals(listOf("m1"), source.getVisibleBookmarksByBookId("a").map { it.id })
        // a is listed because of pending-delete m2 and b because of pending-create m3, so both
        // pending states count as unsynced.
        assertEquals(listOf("a", "b"), source.getBookIdsOfUnSyncedBookmarks().sorted())
        // The row reads back equal to the entity that was inserted.
        assertEquals(mark("m3", "b", BookmarkSyncState.PENDING_CREATE), source.getBookmarkById("m3"))
    }

    @Test
    fun parsedBookUpdateKeepsTheRowAndWritesItsFields() = runBlocking {
        val dao = db.parsedBookDao()
        val book = org.readium.r2.shared.data.db.entity.BookEntity(
            filePath = "/b.txt", fileMd5 = "m", lastModified = 1, fileLength = 2)
        val id = dao.insertBook(book)
        // updateBook reports 1 changed row, and the lookup by path shows the new title and word
        // count on the same row.
        assertEquals(1, dao.updateBook(book.copy(id = id, title = "T", totalWordCount = 9)))
        assertEquals("T" to 9L, dao.getBookByPath("/b.txt")?.let { it.title to it.totalWordCount })
    }

    @Test
    fun intervalDurationsClampAndSumWithinTheDay() = runBlocking {
        val dao = db.readingIntervalRecordDao()
        // Three intervals open at 1000, 5000 and 9000 ms, all with status 1.
        val closed = dao.insert(ReadingIntervalRecordEntity(bookId = "a", startTime = 1_000, status = 1))
        val backwards = dao.insert(ReadingIntervalRecordEntity(bookId = "a", startTime = 5_000, status = 1))
        dao.insert(ReadingIntervalRecordEntity(bookId = "a", startTime = 9_000, status = 1))
        // Closing at 4000 gives this interval 3000 ms.
        dao.finish(closed, endTime = 4_000, activeStatus = 2, pendingStatus = 0)
        // An end time before the start clamps the duration to 0 rather than going negative.
        dao.finish(backwards, endTime = 900, activeStatus = 2, pendingStatus = 0)
        // This interval was already finished into status 2, and the assertion below shows its
        // duration stays 3000, so this later end time does not take effect.
        dao.updateEndTime(closed, endTime = 8_000, activeStatus = 1)

        assertEquals(3_000L, dao.getById(closed)?.durationMs)
        assertEquals(0L, dao.getById(backwards)?.durationMs)
        // 3000 + 0 + the open interval counted up to the day's end (10000 - 9000).
        assertEquals(4_000L, dao.sumDurationByDayRange(0, 10_000, listOf(1, 2)))
    }
}
