/*
 * Opens home as a launcher would and checks what its shelf shows. The cases are the onboarding
 * dialog for a guest whose shelf holds only example books, books imported through the import tab's
 * file picker, and an example book kept across a switch of reader. importFile signs the guest in,
 * opens the import choice dialog and asserts that the picker intent is an open-document request.
 * It then feeds that intent a result holding the file's URI, so the app reads the file itself.
 * Each import test then waits until the library fragment lists the expected title, which for the
 * EPUB and PDF cases comes from the file's own metadata rather than its name.
 */
package com.solviria.app.page.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.DialogFragment
import com.solviria.app.data.model.pref.BookPref
import com.solviria.data.db.ReadinDatabase
import com.solviria.app.R
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import com.solviria.app.page.home.HomePage.await
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.apache.pdfbox.Loader
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.readium.r2.streamer.parser.pdf.ocr.TestPdfs
import testing.AppOnBackend
import testing.LibraryImport
import testing.shownTexts

/** Home as the launcher opens it after the guide was shown once, driven through its views. */
@RunWith(RobolectricTestRunner::class)
class HomeStartTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @After fun settle() = AppOnBackend.settle()

    /** Imports [file] through the import tab's file choice and the picker's result, once the guest's shelf is open. */
    private fun importFile(home: HomeActivity, file: File) {
        // Sign-in comes first so that the shelf and the import belong to the guest.
        LibraryImport.signedInGuest()
        (home.findViewById<View>(R.id.iv_add).parent as View).performClick()
        // HomePage.run(500) gives the import choice dialog time to show before its fragment is
        // looked up.
        HomePage.run(500)
        // The first dialog fragment's window is taken as the choice, so any other dialog shown
        // first would be picked instead.
        val choice = await { home.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().firstOrNull()?.dialog?.window?.decorView }
        choice.findViewById<View>(R.id.importFromFileCarView).performClick()
        // The file choice must start an activity for a result, which the shadow records as the
        // picker.
        val picker = await { shadowOf(home).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Answers the picker with RESULT_OK and the file's URI as data, as a document provider
        // would, against the same intent that was started.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun aNewGuestsEmptyShelfShowsTheOnboardingAndAGuestWithABookOfTheirOwnDoesNot() {
        val guest = LibraryImport.signedInGuest()
        // A new guest's shelf: the guest's database, which the JVM keeps open with other classes' books, opened anew.
        ReadinDatabase.release(guest.userId)
        // Pointing the reader at the guest's id again makes the shelf load from the reopened
        // database.
        AppOnBackend.container().accountManager.setUserIdForReader(guest.userId)
        // The guest counts as new once every book on the shelf is an example book; an empty shelf
        // also passes.
        await { LibraryImport.shelf().takeIf { books -> books.all { it.isExampleBook } } }
        // Home is opened with onboarded false, the case in which the onboarding dialog can appear.
        val home = HomePage.open(onboarded = false)
        val onboarding = await { (home.supportFragmentManager.findFragmentByTag("GuestOnboardingDialog") as? DialogFragment)?.dialog?.window?.decorView }
        // The dialog's shown texts must include its welcome title, the app's name and its Next
        // button.
        await { shownTexts(onboarding).takeIf { it.containsAll(listOf("Welcome", "Readify AI", "Next")) } }
        // A book of the guest's own is what must keep the dialog away on the next opening.
        LibraryImport.import(File(app.cacheDir, "Own Book.txt").apply { writeText("Chapter 1\n\nA book of my own.\n") })
        val again = HomePage.open(onboarded = false)
        // The second home must list the new book before the dialog's absence is checked, so the
        // check runs after the shelf has loaded.
        await { HomePage.shownTitles(HomePage.library(again), listOf("Own Book")).takeIf { it.isNotEmpty() } }
        // No fragment under the onboarding tag means the dialog was never added.
        assertEquals(null, again.supportFragmentManager.findFragmentByTag("GuestOnboardingDialog"))
    }

    @Test
    fun anImportedBookIsListedOnTheShelf() {
        val home = HomePage.open()
        // A .txt file is listed under its name without the extension.
        importFile(home, File(app.cacheDir, "Harbour Lights.txt").apply { writeText("Chapter 1\n\nIt was a bright cold day in April.\n") })
        val library = HomePage.library(home)
        await { HomePage.shownTitles(library, listOf("Harbour Lights")).takeIf { it.isNotEmpty() } }
    }

    @Test
    fun anImportedEpubIsListedUnderItsOwnAuthor() {
        val home = HomePage.open()
        importFile(home, LibraryImport.epub("Northern Tides", "The tide came in.", author = "Ada North"))
        val library = HomePage.library(home)
        await { HomePage.shownTitles(library, listOf("Northern Tides")).takeIf { it.isNotEmpty() } }
        // The author must come from the EPUB's metadata; single also fails if two shelf books
        // share the title.
        assertEquals("Ada North", LibraryImport.shelf().single { it.title == "Northern Tides" }.author)
    }

    @Test
    fun anImportedPdfIsListedUnderItsOwnTitle() {
        val home = HomePage.open()
        val pdf = TestPdfs.textPdf(File(app.cacheDir, "harbour-report.pdf"), "Harbour report")
        // Sets the document information title and saves over the same file, so the shelf must list
        // Harbour Report 1921 rather than a name derived from harbour-report.pdf.
        Loader.loadPDF(pdf.readBytes()).use { it.documentInformation.title = "Harbour Report 1921"; it.save(pdf) }
        importFile(home, pdf)
        val library = HomePage.library(home)
        await { HomePage.shownTitles(library, listOf("Harbour Report 1921")).takeIf { it.isNotEmpty() } }
    }

    @Test
    fun anImportedEpubWhoseTitleHasAColonIsListedUnderIt() {
        val home = HomePage.open()
        // The built EPUB is renamed to dune.epub, so only its metadata holds the title with the
        // colon.
        val epub = File(app.cacheDir, "dune.epub").also { LibraryImport.epub("Dune: Messiah", "The desert waited.").renameTo(it) }
        importFile(home, epub)
        val library = HomePage.library(home)
        // The title must be listed whole, with the colon and the words after it.
        await { HomePage.shownTitles(library, listOf("Dune: Messiah")).takeIf { it.isNotEmpty() } }
    }

    @Test
    fun theStoredExampleBooksStayOnTheShelfEachTimeItLoads() {
        // The guest's id is kept so its database can be released and reopened later.
        val guest = LibraryImport.signedInGuest()
        val accounts = AppOnBackend.container().accountManager
        // Stores a Reading Guide entry in the repository's example source before any switch of
        // reader.
        runBlocking { AppOnBackend.container().bookRepository.exampleBookSource.upsertAll(listOf(BookPref("example-guide", "Reading Guide"))) }
        // The shelf loads as a reader's database opens, as at a start: another reader's (who imports a book), then the guest's anew.
        accounts.setUserIdForReader("another-reader")
        // Switching to another reader must still list the stored example book.
        await { LibraryImport.shelf().firstOrNull { it.title == "Reading Guide" } }
        // Imported while the other reader is active, so this book belongs to that reader's shelf.
        LibraryImport.import(File(app.cacheDir, "Another Readers Book.txt").apply { writeText("Chapter 1\n\nTheirs.\n") })
        // Releasing the guest's database makes the switch back open it anew, as at a start.
        ReadinDatabase.release(guest.userId)
        accounts.setUserIdForReader(guest.userId)
        // The guest's shelf must lack the other reader's book and still list the example book.
        await { LibraryImport.shelf().takeIf { s -> s.none { it.title == "Another Readers Book" } && s.any { it.title == "Reading Guide" } } }
    }
}
