/*
 * Exercises the note repository of the reader session that the app opens for a book: adding,
 * editing, deleting and keeping highlights, plus the note list and its text export. Before each
 * test, the server's note store is cleared, a guest is signed in and a one-sentence EPUB is
 * imported. That book is then opened through the reader module accessor. The same file is also
 * opened separately as a Publication, which lets highlights be built from a selection and lets
 * stored CFIs be resolved. Repository and server updates arrive asynchronously, so each check
 * waits with awaitOnMain instead of asserting at once.
 */
package com.solviria.app.reader.page.note

import com.solviria.app.moduleaccessor.reader.IReaderModuleAccessor
import com.solviria.app.page.about.AboutActivity
import com.solviria.app.reader.Reader
import com.solviria.app.reader.ReaderPublicationOpener
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.R
import com.solviria.app.reader.widget.note.NoteListActivity
import com.solviria.app.reader.widget.note.NoteExportSuccessActivity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.shared.util.mediatype.MediaType
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import selection.SelectionData
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.AppOnBackend.container
import testing.LibraryImport
import java.io.File

/** Notes and underlines of the book open in the reader, through the reader's session as the app opens it. */
@RunWith(RobolectricTestRunner::class)
class ReaderNotesTest {
    /**
     * One backend serves the whole class; it starts before the first test and stops after the
     * last.
     */
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @After fun settle() = AppOnBackend.settle()

    private lateinit var bookId: String
    private lateinit var publication: Publication
    /**
     * A getter rather than a stored value, so that after open() runs again the tests use the
     * session's current repository.
     */
    private val notes get() = Reader.session!!.highlightRepository

    @Before
    fun openABook() {
        // The class shares one server: a note an earlier test kept there would sync into this one's book.
        synchronized(AppOnBackend.server) { AppOnBackend.server.notes.notes.clear() }
        // Guest sign-in comes before the import, so the book lands on the guest's shelf.
        LibraryImport.signedInGuest()
        val context = RuntimeEnvironment.getApplication()
        val file = LibraryImport.epub("Walden", "I went to the woods because I wished to live deliberately.")
        bookId = LibraryImport.import(file).bookId
        // The reader has to be open before the session, and therefore notes, exists; the note
        // provider below is set on that session.
        open()
        val opener = ReaderPublicationOpener(context)
        publication = runBlocking {
            // Opens the imported file a second time, separately from the reader, through the
            // opener's asset retriever and publication opener; any failure makes the Try.Success
            // cast throw.
            val asset = (opener.assetRetriever.retrieve(Url("file://" + container().bookRepository.getBookById(bookId)!!.localFilePath)!!) as Try.Success).value
            (opener.publicationOpener.open(asset, allowUserInteraction = false) as Try.Success).value
        }
        // The reader's navigator resolves the stored notes' CFIs in the open publication.
        notes.setNoteProvider { CFIUtil.locate(publication, it) }
    }

    /** Opens the book from a page as the shelf does. */
    private fun open() {
        // AboutActivity serves only as the launching page that openReader needs.
        val page = AppOnBackend.closedAfterTest(Robolectric.buildActivity(AboutActivity::class.java)).setup().get()
        container().readerModuleAccessor.openReader(page, IReaderModuleAccessor.ReaderOpenRequest(bookId))
        // Waits until the session's book repository holds this book's id, which is also how a
        // reopen is detected.
        awaitOnMain { Reader.session?.bookRepository?.bookId?.takeIf { it == bookId } }
    }

    /** The selection menu's highlight or note on the text "I went to the woods". */
    private fun selected(style: HighlightStyle, note: String?) = runBlocking {
        val cfi = "epubcfi(/6/2!/4/2,/1:0,/1:19)"
        val selection = Locator(Url("a.xhtml")!!, MediaType.XHTML, text = Locator.Text(highlight = "I went to the woods"))
        // The selection's start and end share one locator; a null highlight fails the test.
        HighlightHelper.createHighlightFromSelection(style, note, SelectionData(selection, selection, cfi, CFIUtil.parse(cfi)!!), publication)!!
    }

    /** Read under the server's lock, which its routes hold while they write. */
    private fun serverNote() = synchronized(AppOnBackend.server) { AppOnBackend.server.notes.notes.values.lastOrNull { it["bookId"] == bookId } }

    @Test
    fun writeEditAndDeleteANoteOnASelection() {
        // The note's text is shown in the local list first and is then synced to the server.
        val note = selected(HighlightStyle.NOTE, "Thoreau's reason")
        notes.addHighlight(note)
        assertEquals(listOf("Thoreau's reason"), awaitOnMain { notes.highlightsFlow.value.takeIf { it.isNotEmpty() } }.map { it.note })
        awaitOnMain { serverNote()?.takeIf { it["note"] == "Thoreau's reason" } }

        notes.updateHighlight(note.copy(note = "To live deliberately"))
        awaitOnMain { serverNote()?.takeIf { it["note"] == "To live deliberately" } }
        // After an edit the server still holds one record, so an update rewrites that note and
        // does not add a second.
        assertEquals(1, AppOnBackend.server.notes.notes.size)

        notes.deleteHighlight(note)
        awaitOnMain { notes.highlightsFlow.value.takeIf { it.isEmpty() } }
        // A deleted note leaves the local list, but its server record stays with status 1.
        awaitOnMain { serverNote()?.takeIf { it["status"] == 1 } }
    }

    @Test
    fun anUnderlineSurvivesReopeningTheBook() {
        notes.addHighlight(selected(HighlightStyle.UNDERLINE, null))
        awaitOnMain { notes.highlightsFlow.value.takeIf { it.isNotEmpty() } }

        // Reopening replaces the session, and the notes getter follows it; the underline must come
        // back from local storage with its original text, style and chapter href.
        open()
        val kept = runBlocking { notes.syncGetLocalHighlightList() }
        assertEquals(listOf("I went to the woods" to HighlightStyle.UNDERLINE), kept.map { it.originalText to it.style })
        assertEquals("a.xhtml", kept.single().locator.href.toString())
    }

    @Test
    fun listTheBooksNotesThenExportThemToTheSuccessPage() {
        notes.addHighlight(selected(HighlightStyle.NOTE, "Thoreau's reason"))
        awaitOnMain { notes.highlightsFlow.value.takeIf { it.isNotEmpty() } }
        val context = RuntimeEnvironment.getApplication()

        val list = Robolectric.buildActivity(NoteListActivity::class.java, NoteListActivity.createIntent(context, false)).setup().get()
        // A chapter header, then the note.
        assertEquals(2, awaitOnMain { list.findViewById<RecyclerView>(R.id.noteRecyclerView).adapter?.itemCount?.takeIf { it > 0 } })

        // Select all, export, and pick the text file in the export sheet.
        list.findViewById<View>(R.id.selectAllLayout).performClick()
        list.findViewById<View>(R.id.exportLayout).performClick()
        awaitOnMain { list.supportFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<View>(R.id.exportTxtLayout) } }.performClick()

        // The progress sheet stays up at least its minimum time, on the main looper's clock.
        val success = awaitOnMain { org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); generateSequence { shadowOf(list).nextStartedActivity }.firstOrNull { it.component?.className == NoteExportSuccessActivity::class.java.name } }
        val page = Robolectric.buildActivity(NoteExportSuccessActivity::class.java, success).setup().get()
        // The success page names the written file, which lives under the cache's note_exports
        // folder.
        val name = page.findViewById<TextView>(R.id.tvFileName).text.toString()
        val file = File(context.cacheDir, "note_exports/$name")
        // The text export holds the quoted text on one line and the note on the next.
        assertEquals("\"I went to the woods\"\nThoreau's reason\n", file.readText())
    }

    @Test
    fun closingTheExportProgressWhileItFillsStillOpensTheSuccessPage() {
        notes.addHighlight(selected(HighlightStyle.NOTE, "Thoreau's reason"))
        awaitOnMain { notes.highlightsFlow.value.takeIf { it.isNotEmpty() } }
        val list = Robolectric.buildActivity(NoteListActivity::class.java, NoteListActivity.createIntent(RuntimeEnvironment.getApplication(), false)).setup().get()
        awaitOnMain { list.findViewById<RecyclerView>(R.id.noteRecyclerView).adapter?.itemCount?.takeIf { it > 0 } }
        list.findViewById<View>(R.id.selectAllLayout).performClick()
        // The paused choreographer is always released in finally, so later tests run with normal
        // frames.
        ShadowChoreographer.setPaused(true) // the bar fills frame by frame as the main looper's clock moves
        try {
            list.findViewById<View>(R.id.exportLayout).performClick()
            awaitOnMain { list.supportFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<View>(R.id.exportTxtLayout) } }.performClick()
            // The file is written and the bar runs its last stretch to full; the user closes the card then.
            val card = list.supportFragmentManager.findFragmentByTag("note_export_generating")!!.requireView()
            // Moves the clock 10 ms at a time until the bar sits between 89 and 99, so the card is
            // closed while it is still filling.
            awaitOnMain { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); card.findViewById<ProgressBar>(R.id.progressBar).progress.takeIf { it in 89..99 } }
            card.findViewById<View>(R.id.closeLayout).performClick()
            // Closing the card at that point must not stop the success page from opening.
            awaitOnMain { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); generateSequence { shadowOf(list).nextStartedActivity }.firstOrNull { it.component?.className == NoteExportSuccessActivity::class.java.name } }
        } finally {
            ShadowChoreographer.setPaused(false)
        }
    }
}
