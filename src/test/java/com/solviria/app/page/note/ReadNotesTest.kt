/*
 * Seeds the fake backend with one book and one note on it before any test runs. The tests then
 * open ReadNoteActivity and look for book titles in its window. The first test taps a title, takes
 * the intent that was started and builds OutNoteListActivity from that same intent. The second
 * test imports a local text book and adds a server note on that book's id. Activities built here
 * go through closedAfterTest, and settle runs after each test.
 */
package com.solviria.app.page.note

import android.content.Intent
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.LibraryImport
import testing.shownTexts
import testing.tapText

/** The profile's reading notes: the books that hold notes with their counts; a book opens its notes page. */
@RunWith(RobolectricTestRunner::class)
class ReadNotesTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() {
            AppOnBackend.start()
            // The book's id "b1" matches the note's bookId, which links the note to "Dune".
            AppOnBackend.server.books["b1"] = mutableMapOf("bookId" to "b1", "title" to "Dune", "author" to "Frank Herbert", "status" to 0)
            // One timestamp serves as both createdAt and updatedAt.
            val now = System.currentTimeMillis()
            AppOnBackend.server.notes.notes["n1"] = mutableMapOf("noteId" to "n1", "bookId" to "b1", "completeCfi" to "epubcfi(/6/4!/4/2/1:0)",
                "originalText" to "I must not fear.", "chapter" to "Book One", "type" to 2, "note" to "the litany", "status" to 0, "createdAt" to now, "updatedAt" to now)
        }
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @After fun settle() = AppOnBackend.settle()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Builds the notes page from the target activity of its own request and runs it through
     * Robolectric's setup.
     */
    private fun notebooks() = AppOnBackend.closedAfterTest(Robolectric.buildActivity(ReadNoteActivity::class.java, Intent(app, ReadNoteActivity.createIntent().targetActivity))).setup().get()

    @Test
    fun aBookWithNotesOpensItsNotes() {
        // The page opens only after the user repository reports a login.
        awaitOnMain { AppOnBackend.container().userRepository.getLoginInfo().takeIf { it.isLoggedIn } }
        val books = notebooks()
        awaitOnMain { shownTexts(books.window.decorView).takeIf { "Dune" in it } }
        tapText(books.window.decorView, "Dune")
        val intent = awaitOnMain { shadowOf(app).nextStartedActivity }
        // The tapped book's id travels in the "book_id" extra.
        assertEquals("b1", intent.getStringExtra("book_id"))

        // Handing over the started intent gives the notes page the same extras the tap produced.
        val notes = AppOnBackend.closedAfterTest(Robolectric.buildActivity(OutNoteListActivity::class.java, intent)).setup().get()
        awaitOnMain { shownTexts(notes.window.decorView).takeIf { "Dune" in it } }
        assertEquals(false, notes.isFinishing)
    }

    @Test
    fun aBookOnlyOnThisDeviceIsNamedByItsShelfTitle() {
        LibraryImport.signedInGuest()
        // The bookId returned by the import is used for the note. The seeded server books hold
        // only "b1", so the page can name this book only by its shelf title, "Arrakis", taken from
        // the file name.
        val book = LibraryImport.import(File(app.cacheDir, "Arrakis.txt").apply { writeText("Chapter 1\n\nSand.\n") })
        val now = System.currentTimeMillis()
        AppOnBackend.server.notes.notes["n2"] = mutableMapOf("noteId" to "n2", "bookId" to book.bookId, "completeCfi" to "epubcfi(/6/2!/4/2/1:0)",
            "originalText" to "Sand.", "type" to 1, "status" to 0, "createdAt" to now, "updatedAt" to now)
        val page = notebooks()
        // The note carries no chapter or note text, unlike n1.
        awaitOnMain { shownTexts(page.window.decorView).takeIf { "Arrakis" in it } }
    }
}
