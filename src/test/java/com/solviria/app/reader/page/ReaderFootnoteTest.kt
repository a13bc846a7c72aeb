/*
 * Opens an EPUB whose page has a footnote reference, taps the reference, and checks the note that
 * pops up. The app's backend starts once per class and is settled after each test. The test waits
 * on the main thread for the page's TextView and then for the popup's footnote view. Finally it
 * checks that the page is still shown, so the note sits over the page rather than replacing it.
 */
package com.solviria.app.reader.page

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.LibraryImport
import testing.allViews

/** An EPUB footnote reference: tapped, its note shows over the page, which stays where it is. */
@RunWith(RobolectricTestRunner::class)
class ReaderFootnoteTest {
    /**
     * Runs after every test, whatever its outcome.
     */
    @After fun settle() = AppOnBackend.settle()

    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @Test
    fun aNoteReferenceShowsItsNote() {
        // The fragment holds a noteref link to "#n1" and an aside footnote with that id. It closes
        // a paragraph before the aside and opens another after it.
        val epub = LibraryImport.epub("Notes", """Call me Ishmael.<a epub:type="noteref" href="#n1">1</a></p><aside epub:type="footnote" id="n1"><p>A sailor's name.</p></aside><p>""")
        val reader = openBook("notes.epub", epub.readBytes())
        // awaitOnMain retries until the block gives a non-null value: here, the first TextView
        // showing the page's opening sentence.
        val page = awaitOnMain { allViews(reader.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.contains("Call me Ishmael.") } }
        // `single` also asserts that the page carries exactly one clickable span, the note
        // reference.
        val reference = (page.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        reference.onClick(page)
        // The footnote's text is read from the latest popup window the application has shown.
        val note = awaitOnMain { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.contentView?.findViewById<TextView>(R.id.footnote) }
        assertEquals("A sailor's name.", note.text.toString())
        assertEquals(true, page.isShown)
    }
}
