package com.solviria.app.reader.widget

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderActivity
import com.solviria.app.reader.page.ReaderOpenTest.Companion.nativeNavigator
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import com.solviria.app.reader.page.ReaderOpenTest.Companion.pageText
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.LibraryImport
import testing.allViews
import testing.shownTexts
import testing.tapText
import testing.touch
import testing.touchCentre
import app.readbook.ReadBookController
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import org.robolectric.annotation.Config
import testing.awaitAdvancing
import org.json.JSONObject

/** The reader's menu as a user works it: the table of contents, and the search in the book with its bar. */
@RunWith(RobolectricTestRunner::class)
class ReaderMenuTest {
    @After fun settle() = AppOnBackend.settle()

    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    /** A two-chapter book of its own (the shelf keeps each book's place), open at its first chapter. */
    private fun openTwoChapters(name: String): ReaderActivity {
        val epub = LibraryImport.epub("Two", "The first chapter begins.", "The second chapter holds the treasure.")
        return openBook(name, epub.readBytes()).also { it.awaitPage("The first chapter begins.") }
    }

    private fun ReaderActivity.awaitPage(text: String) = awaitOnMain { shownTexts(window.decorView).firstOrNull { it.contains(text) } }

    private fun ReaderActivity.dialog(tag: String): View = awaitOnMain {
        supportFragmentManager.findFragmentByTag("reader_fragment")!!.childFragmentManager
            .findFragmentByTag(tag)?.let { (it as DialogFragment).dialog?.window?.decorView }
    }

    /** The reader's top bar: its contents button opens the table of contents. */
    private fun ReaderActivity.openContents(): View {
        findViewById<View>(R.id.iv_category).performClick()
        return dialog("catalogue")
    }

    @Test
    fun theContentsJumpToAChapter() {
        val reader = openTwoChapters("contents.epub")
        val contents = reader.openContents()
        awaitOnMain { tapText(contents, "Chapter 2").takeIf { it } }
        reader.awaitPage("The second chapter holds the treasure.")
    }

    @Test
    fun theContentsOfATxtBookJumpToAChapter() {
        val reader = openBook("chapters.txt", (1..3).joinToString("\n") { "Chapter $it\nThe story's part $it." }.toByteArray())
        reader.nativeNavigator()
        awaitOnMain { tapText(reader.openContents(), "Chapter 3").takeIf { it } }
        awaitOnMain { reader.pageText().takeIf { "part 3" in it } }
    }

    @Test
    fun aSearchHitTakesThePageToIt() {
        val reader = openTwoChapters("search.epub")
        reader.openContents().findViewById<View>(R.id.searchBooksEt).performClick()
        val search = reader.dialog("searchDialog")
        search.findViewById<EditText>(R.id.searchBooksEt).setText("treasure")
        // The hit is listed under its chapter's title; tapping it closes the search on that page.
        awaitOnMain { tapText(search, "The second chapter holds the treasure.").takeIf { it } }
        reader.awaitPage("The second chapter holds the treasure.")
    }

    @Test
    fun aSearchHitLaterInTheSameChapterTurnsThePage() {
        val text = (1..60).joinToString("\n") { "Paragraph $it of a story long enough to fill several pages." }
        val reader = openBook("hit.txt", "$text\nThe lighthouse keeper waved.".toByteArray())
        reader.nativeNavigator()
        reader.openContents().findViewById<View>(R.id.searchBooksEt).performClick()
        val search = reader.dialog("searchDialog")
        search.findViewById<EditText>(R.id.searchBooksEt).setText("lighthouse")
        // The hit is listed with the text before it.
        val hit = awaitOnMain { allViews(search).firstOrNull { it is TextView && it.isShown && "lighthouse keeper" in it.text } }
        generateSequence(hit) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        awaitOnMain { reader.pageText().takeIf { "lighthouse keeper" in it } }
    }

    @Test
    fun theContentsMarkTheChapterBeingRead() {
        val reader = openBook("marks.txt", (1..3).joinToString("\n") { "Chapter $it\nThe story's part $it." }.toByteArray())
        val page = reader.nativeNavigator().readView!!
        touch(page, page.width * 0.95f, page.height / 2f) // the first chapter's one page turns to the second
        awaitAdvancing { reader.pageText().takeIf { "part 2" in it } }
        val contents = reader.openContents()
        val marked = reader.getColor(R.color.color_reader_catalogue_text_sel)
        awaitOnMain { allViews(contents).filter { it is TextView && it.isShown && it.currentTextColor == marked }.map { (it as TextView).text }.takeIf { it == listOf("Chapter 2") } }
    }

    /** Types [word] into the search that the contents' "Search in book" opens; the search panel. */
    private fun ReaderActivity.searchFor(word: String): View {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the contents button ignores quick taps
        touchCentre(openContents().findViewById(R.id.searchBooksEt))
        return dialog("searchDialog").also { it.findViewById<EditText>(R.id.searchBooksEt).setText(word) }
    }

    /** Searches the open book for [word] from its contents and touches the hit that [hitText] shows. */
    private fun ReaderActivity.touchSearchHit(word: String, hitText: String) {
        val search = searchFor(word)
        val hit = awaitOnMain { allViews(search).firstOrNull { it is TextView && it.isShown && it.width > 0 && hitText in it.text } }
        touch(hit, hit.width / 2f, hit.height / 2f)
    }

    /** Touches the search bar's control [id] once it shows, at a finger's size, after the pause its quick-tap guard wants. */
    private fun ReaderActivity.touchSearchBar(id: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        touchCentre(awaitOnMain { findViewById<View>(id).takeIf { it.isShown && it.height > 0 } })
    }

    /** The words marked as search hits on [this] page. */
    private fun TextPage.marked() = lines.flatMap { it.columns }.filterIsInstance<TextColumn>().filter { it.isSearchResult }.joinToString("") { it.charData }
        .split(' ').filter { it.isNotEmpty() }

    private fun ReaderActivity.marked() = nativeNavigator().readView!!.curPage.textPage!!.marked()

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    fun theSearchBarWalksTheHitsAndGoesBackOrStays() {
        val filler = { n: Int -> (1..60).joinToString("\n") { "Line $it of part $n, long enough to wrap on the page." } }
        val text = "${filler(1)}\nThe albatross circled.\n${filler(2)}\nA second albatross landed.\n${filler(3)}\nA third albatross slept.".toByteArray()
        val reader = openBook("albatross.txt", text)
        awaitOnMain { reader.pageText().takeIf { "Line 1 of part 1" in it } }
        reader.touchSearchHit("albatross", "The albatross circled.")
        awaitOnMain { reader.pageText().takeIf { "albatross circled" in it } }
        // The hit shown is marked on its page.
        awaitOnMain { reader.marked().takeIf { it == listOf("albatross") } }
        reader.touchSearchBar(R.id.search_next_result)
        awaitOnMain { reader.pageText().takeIf { "second albatross" in it && reader.marked() == listOf("albatross") } }
        // Back: the page read before the search, and the bar goes.
        reader.touchSearchBar(R.id.search_pre_progress)
        awaitOnMain { reader.pageText().takeIf { "Line 1 of part 1" in it } }
        awaitOnMain { reader.findViewById<View>(com.readify.app.cn.R.id.search_navigation).takeIf { !it.isShown } }
        assertEquals(emptyList<String>(), ReadBookController.curChapter!!.pages.flatMap { it.marked() })
        // Stay here keeps the hit's page, where the book reopens.
        reader.touchSearchHit("albatross", "A third albatross slept.")
        reader.touchSearchBar(R.id.search_stay_here)
        awaitOnMain { reader.findViewById<View>(com.readify.app.cn.R.id.search_navigation).takeIf { !it.isShown } }
        awaitOnMain { reader.pageText().takeIf { "third albatross" in it } }
        reader.finish()
        AppOnBackend.settle()
        awaitOnMain { AppOnBackend.container().bookRepository.getBookById("b-albatross.txt")?.progress
            ?.takeIf { JSONObject(it).getJSONObject("locations").optDouble("totalProgression") > 0.9 } }
        val again = openBook("albatross.txt", text)
        awaitOnMain { again.pageText().takeIf { "third albatross" in it } }
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured in its size
    fun theSearchPanelsCancelEndsTheSearchOnThePageReadBefore() {
        val filler = (1..60).joinToString("\n") { "Line $it, long enough to wrap on the page." }
        val reader = openBook("cancel.txt", "$filler\nThe albatross circled.".toByteArray())
        awaitOnMain { reader.pageText().takeIf { "Line 1," in it } }
        val search = reader.searchFor("albatross")
        awaitOnMain { reader.pageText().takeIf { "albatross circled" in it } }
        touchCentre(search.findViewById(R.id.search_cancel))
        awaitOnMain { reader.pageText().takeIf { "Line 1," in it } }
        assertEquals(false, reader.findViewById<View>(com.readify.app.cn.R.id.search_navigation).isShown)
        // The menu is back, and a tap in the middle hides and shows it again.
        val top = reader.findViewById<View>(com.readify.app.cn.R.id.top_container)
        val page = reader.nativeNavigator().readView!!
        awaitAdvancing { top.takeIf { it.translationY == 0f } }
        touch(page, page.width / 2f, page.height / 2f)
        awaitAdvancing { top.takeIf { it.translationY <= -it.height } }
        touch(page, page.width / 2f, page.height / 2f)
        awaitAdvancing { top.takeIf { it.translationY == 0f } }
    }

    @Test
    fun theSearchOpensAgainWithItsHistoryAndAPastQueryFillsIt() {
        val reader = openBook("history.txt", "The lighthouse keeper waved.".toByteArray())
        reader.nativeNavigator()
        reader.openContents().findViewById<View>(R.id.searchBooksEt).performClick()
        val search = reader.dialog("searchDialog")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // a moment to type (the contents button ignores quick taps)
        search.findViewById<EditText>(R.id.searchBooksEt).apply { setText("lighthouse") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        search.findViewById<View>(R.id.search_cancel).performClick()
        awaitOnMain { search.takeIf { !it.isAttachedToWindow } }
        // Opened again, the search lists the past query; tapping it puts it back in the field.
        reader.openContents().findViewById<View>(R.id.searchBooksEt).performClick()
        val again = awaitOnMain { reader.dialog("searchDialog").takeIf { it !== search } }
        awaitOnMain { tapText(again.findViewById(R.id.searchHistoryRecyclerView), "lighthouse").takeIf { it } }
        assertEquals("lighthouse", again.findViewById<EditText>(R.id.searchBooksEt).text.toString())
    }
}
