/*
 * Runs the whole app against AppOnBackend's shared backend. The first test adds a bookmark through
 * the reader's more-menu and waits for it on the server. It then wipes the local bookmark table
 * and checks that reopening the book restores the bookmark in both the database and
 * ReaderViewModel. The second test signs a member in and checks that a reading-progress update
 * reaches the server's book record. The backend starts once for the class, while settle() runs
 * after every test so background work does not spill into the next. awaitOnMain hands back its
 * block's value only once it is non-null, which is how each asynchronous step is waited for.
 */
package com.solviria.app.data

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.core.env.Environment
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderOpenTest.Companion.nativeNavigator
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.widget.ReaderMoreMenuDialog
import com.solviria.data.db.ReadinDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.AppOnBackend.container
import testing.LibraryImport.signedInGuest

/** What the reader keeps of a book goes to the server through the app's repositories, and comes back. */
@RunWith(RobolectricTestRunner::class)
class ReaderDataSyncTest {
    @After fun settle() = AppOnBackend.settle()

    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @Test
    fun aBookmarkAddedInTheReaderReachesTheServerAndComesBackOnceLocalDataIsCleared() {
        // Forty short lines of text; the same name and bytes are passed to openBook again below so
        // both opens refer to one book.
        val story = (1..40).joinToString("\n") { "Paragraph $it of a story." }.toByteArray()
        val reader = openBook("marked.txt", story).also { it.nativeNavigator() }
        val page = reader.supportFragmentManager.findFragmentByTag("reader_fragment")!!
        page.requireView().findViewById<View>(R.id.iv_more).performClick()
        val menu = awaitOnMain { (page.childFragmentManager.findFragmentByTag("reader_more_menu") as? ReaderMoreMenuDialog)?.view }
        menu.findViewById<View>(R.id.menu_bookmark).performClick()
        // Reads the server's bookmark map under the server's lock; singleOrNull stays null, and so
        // keeps the wait going, until exactly one bookmark exists for the book.
        val kept = awaitOnMain { synchronized(AppOnBackend.server) { AppOnBackend.server.bookmarks.books["b-marked.txt"]?.values?.singleOrNull() } }
        reader.finish()
        // Lets the closing reader's pending work finish before the local table is cleared.
        AppOnBackend.settle()

        // This device's copy is gone; the book, opened again, pulls it back.
        val bookmarks = ReadinDatabase.create(RuntimeEnvironment.getApplication(), Environment.PRODUCTION, signedInGuest().userId).bookmarkDao()
        runBlocking { bookmarks.clear() }
        val again = openBook("marked.txt", story)
        // The restored bookmark keeps the server's dataId as its local id.
        assertEquals(kept["dataId"], awaitOnMain { runBlocking { bookmarks.getByBookId("b-marked.txt") }.singleOrNull() }.id)
        // The reopened reader's ViewModel lists the same single bookmark.
        assertEquals(kept["dataId"], awaitOnMain { ViewModelProvider(again)[ReaderViewModel::class.java].bookmarkList().singleOrNull() }.id)
    }

    @Test
    fun aMembersReadingPlaceGoesUpAsTheBooksReadingRecord() = runBlocking {
        signedInGuest()
        val users = container().userRepository
        // Switches the guest to a member account; the finally block signs out and signs a guest
        // back in, so later tests start as a guest.
        users.wechatLogin("wx-reader")
        try {
            // The member's own shelf opens.
            awaitOnMain { container().accountManager.readerUserIdFlow.value?.takeIf { it == users.getLoginInfo().userId } }
            AppOnBackend.pollOnMain(1_500) { null }
            AppOnBackend.server.books["r1"] = mutableMapOf("bookId" to "r1", "title" to "Shared")
            val books = container().bookRepository
            // The book exists only on the server, so a manual sync is needed before getBookById
            // finds it locally.
            books.manualSyncBookList()
            awaitOnMain { books.getBookById("r1") }
            // What the reader hands over as the page turns (ReadProgressCollector); it goes up once reading pauses.
            books.updateReadProgress("r1", """{"href":"a.xhtml","locations":{"totalProgression":0.5}}""")
            // The locator's totalProgression of 0.5 is stored on the server as the string "0.5".
            assertEquals("0.5", awaitOnMain { AppOnBackend.server.books["r1"]?.get("progress") })
        } finally {
            users.logout(Robolectric.buildActivity(AppCompatActivity::class.java).get())
            signedInGuest()
        }
    }
}
