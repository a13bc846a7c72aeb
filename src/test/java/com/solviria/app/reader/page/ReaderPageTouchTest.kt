/*
 * Works the open reader's page with touches: taps at the middle and edges, a horizontal swipe, a
 * long press, and a touch on the chapter slider. It checks which views show, where the menus
 * slide, which page is shown and what is saved. Each test opens its book under its own file name
 * through openBook. tapPage and the swipe wait until the page's slide animation has finished.
 * Native graphics mode lets text columns have real widths, so a touch can land on a chosen letter.
 */
package com.solviria.app.reader.page

import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.reader.page.ReaderOpenTest.Companion.nativeNavigator
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import com.solviria.app.reader.page.ReaderOpenTest.Companion.pageText
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.readium.r2.navigator.VisualNavigator
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.content.ClipboardManager
import android.content.Context
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import testing.tapText
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.LibraryImport
import testing.awaitAdvancing
import testing.shownTexts
import testing.touch
import testing.touchCentre

/** The open reader's page as a finger works it: taps, swipes and the menus they show. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured in its size, as a finger finds it
class ReaderPageTouchTest {
    @After fun settle() = AppOnBackend.settle()

    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    /**
     * Sixty numbered paragraphs, enough for several pages.
     */
    private val story = (1..60).joinToString("\n") { "Paragraph $it of a story long enough to fill several pages." }.toByteArray()

    /**
     * The `!!` fails the test if the native navigator has no page view.
     */
    private fun ReaderActivity.readView() = nativeNavigator().readView!!

    /** Taps the page at [x] of its width, half way down, and waits for a page turn's slide. */
    private fun ReaderActivity.tapPage(x: Float) = readView().let { touch(it, it.width * x, it.height / 2f); awaitAdvancing { it.isAnimating.takeIf { a -> !a } } }

    @Test
    fun onlyTheCurrentPageShowsWithTheMenuAtTheTopAndTheBarsAtTheBottom() {
        val reader = openBook("one.txt", story)
        val view = reader.readView()
        // Of the previous, current and next pages, only the current one is shown.
        assertEquals(listOf(view.curPage), listOf(view.prevPage, view.curPage, view.nextPage).filter { it.isShown })
        val root = reader.findViewById<View>(com.readify.app.cn.R.id.root_container)
        // The top container starts at the top of the window, and the bottom container ends at the
        // root container's bottom.
        assertEquals(0, reader.findViewById<View>(com.readify.app.cn.R.id.top_container).top)
        assertEquals(root.height, reader.findViewById<View>(com.readify.app.cn.R.id.bottom_container).bottom)
    }

    @Test
    fun aTapInTheMiddleHidesTheMenusAndAnotherShowsThem() {
        // Reaching the page view first ensures the page exists before the menu checks.
        val reader = openBook("menu.txt", story).also { it.readView() }
        val top = reader.findViewById<View>(com.readify.app.cn.R.id.top_container)
        val bottom = reader.findViewById<View>(com.readify.app.cn.R.id.bottom_container)
        // The menu is expanded when the book opens.
        assertTrue(ViewModelProvider(reader)[ReaderViewModel::class.java].isMenuExpanded.value)
        reader.tapPage(0.5f)
        // Slid out by their heights (the read-aloud bar's may change meanwhile, with the reading mode).
        awaitAdvancing { top.takeIf { it.translationY <= -it.height && bottom.translationY >= bottom.height } }
        reader.tapPage(0.5f)
        // The second tap brings both containers back to no offset.
        awaitAdvancing { top.takeIf { it.translationY == 0f && bottom.translationY == 0f } }
    }

    @Test
    fun tapsAtTheEdgesTurnThePagesAndCloseTheMenu() {
        val reader = openBook("edges.txt", story)
        val first = reader.pageText()
        // A tap near the right edge turns forward; the tap at 0.05 below turns back to the first
        // page.
        reader.tapPage(0.95f)
        val second = awaitOnMain { reader.pageText().takeIf { it != first } }
        assertTrue(second.contains("Paragraph"))
        // Turning the page also collapses the menu.
        assertFalse(ViewModelProvider(reader)[ReaderViewModel::class.java].isMenuExpanded.value)
        reader.tapPage(0.05f)
        awaitOnMain { reader.pageText().takeIf { it == first } }
    }

    @Test
    fun withTapTurningOffAnEdgeTapLeavesThePage() {
        // Turns off page turning by tap for this test. The finally block turns it back on after
        // settling, so the reader's own pending writes cannot overwrite the restored value.
        runBlocking { saveClickToPage(false) }
        try {
            val reader = openBook("still.txt", story)
            val first = reader.pageText()
            reader.tapPage(0.95f)
            // The tap went to the menu instead.
            awaitOnMain { ViewModelProvider(reader)[ReaderViewModel::class.java].isMenuExpanded.value.takeIf { !it } }
            assertEquals(first, reader.pageText())
        } finally {
            AppOnBackend.settle() // the reader's writes first
            runBlocking { saveClickToPage(true) }
        }
    }

    @Test
    fun aLongPressSelectsTheWordUnderTheFingerAndItsMenuCopiesIt() {
        val reader = openBook("pond.txt", "Chapter 1\nNear the pond a heron waited.\n".toByteArray())
        val view = reader.nativeNavigator().readView!!
        val text = view.curPage.contentTextView
        val line = text.textPage.lines.first { "heron" in it.text }
        // One entry per column, holding its characters, or "" for a column that is not text.
        val chars = line.columns.map { (it as? TextColumn)?.charData.orEmpty() }
        // The index where the joined characters begin with "heron" points at "h". Adding 2 picks
        // the "r", so the press lands inside the word and not at its edge.
        val column = line.columns[chars.indices.first { chars.drop(it).joinToString("").startsWith("heron") } + 2] // its "r"
        // An 800 ms hold at the middle of that column's span and of the line's height is a long
        // press.
        touch(view, text.left + (column.start + column.end) / 2, text.top + (line.lineTop + line.lineBottom) / 2, holdMs = 800)
        val menu = awaitOnMain { shadowOf(reader.application).latestPopupWindow?.takeIf { it.isShowing }?.contentView }
        tapText(menu, "Copy")
        val clipboard = reader.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The word's whole text is copied, not just the letter pressed.
        assertEquals("heron", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aTouchOnTheChapterSliderReachesIt() {
        val reader = openBook("slider.txt", story).also { it.readView() }
        // Nothing lies over the slider: it takes the touch and previews its place.
        touchCentre(reader.findViewById(com.readify.app.cn.R.id.seekbar))
        // The slider's preview of its place becomes visible.
        awaitAdvancing { reader.findViewById<View>(com.readify.app.cn.R.id.progression_toast).takeIf { it.isShown } }
    }

    @Test
    fun aPageSwipedToIsWhereTheBookReopens() {
        val reader = openBook("swipe.txt", story)
        val first = reader.pageText()
        val view = reader.readView()
        // A drag from 90% to 10% of the width is a forward swipe.
        touch(view, view.width * 0.9f, view.height / 2f, toX = view.width * 0.1f)
        val second = awaitAdvancing { reader.pageText().takeIf { it != first } }
        val books = AppOnBackend.container().bookRepository
        // Waits until the stored progress, a JSON string under the book id "b-swipe.txt", has a
        // locations.progression above 0.
        awaitOnMain { books.getBookById("b-swipe.txt")?.progress?.takeIf { JSONObject(it).getJSONObject("locations").optDouble("progression") > 0 } }
        reader.finish()
        // Reopening the book is retried until it opens on the swiped-to page.
        awaitOnMain { openBook("swipe.txt", story).pageText().takeIf { it == second } }
    }

    @Test
    fun aTapAtAnEpubPagesRightEdgeTurnsToItsNextChapter() {
        val epub = LibraryImport.epub("Two", "The first chapter begins.", "The second chapter holds the treasure.")
        val reader = openBook("tap.epub", epub.readBytes())
        awaitOnMain { shownTexts(reader.window.decorView).firstOrNull { "The first chapter begins." in it } }
        // The EPUB page is the Readium navigator's publication view inside the reader fragment.
        val page = ((reader.supportFragmentManager.findFragmentByTag("reader_fragment") as VisualReaderFragment).navigator as VisualNavigator).publicationView
        // The tap lands 5 pixels from the right edge, halfway down the page.
        touch(page, page.width - 5f, page.height / 2f)
        awaitAdvancing { shownTexts(reader.window.decorView).firstOrNull { "The second chapter holds the treasure." in it } }
    }
}
