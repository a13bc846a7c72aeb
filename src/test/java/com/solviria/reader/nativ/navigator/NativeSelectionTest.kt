/*
 * Checks NativeSelectionController on a hand-built page of two text lines shown in a ReadView:
 * selecting a word, dragging the end handle onto the next line, reporting the selection through
 * NativeSelectionAdapter's listener, dragging the start handle past the end, and cancelling. The
 * listener records its events in order, and the chapter set in ReadBookController carries the same
 * chapter index 3 as the page.
 */
package com.solviria.reader.nativ.navigator

import android.app.Application
import android.widget.FrameLayout
import app.readbook.ReadBookController
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NativeSelectionTest {
    /**
     * "Hello world\n" is 12 characters, so the second line starts at chapter offset 12.
     */
    private val content = "Hello world\nagain here\n"

    /** Two lines of 10 px wide chars, 20 px high, at chapter offsets 0 and 12. */
    private fun page(): TextPage = TextPage(chapterIndex = 3).apply {
        listOf("Hello world" to 0, "again here" to 12).forEachIndexed { i, (text, pos) ->
            lines += TextLine(text).apply {
                lineTop = i * 20f
                lineBottom = lineTop + 20f
                chapterPosition = pos
                isParagraphEnd = true
                // Column c spans x from 10c to 10c + 10 and has chapter position line start + c.
                text.forEachIndexed { c, ch -> addColumn(TextColumn(c * 10f, c * 10f + 10f, ch.toString()).also { it.chapterPos = pos + c }) }
            }
        }
    }

    @After
    fun tearDown() {
        // ReadBookController is global, so its chapter is cleared for the next test.
        ReadBookController.curChapter = null
    }

    @Test
    fun aWordSelectionIsDraggedAcrossLinesReportedAndCancelled() {
        val context = RuntimeEnvironment.getApplication()
        val readView = ReadView(context)
        val page = page()
        readView.curPage.setContent(page)
        // The current chapter has index 3, as the page does, and holds the page's text.
        ReadBookController.curChapter = TextChapter(BookChapter(title = "Three"), 3, "Three", 5, content)
        val adapter = NativeSelectionAdapter()
        val events = mutableListOf<Any>()
        adapter.listener = object : NativeSelectionAdapter.SelectionListener {
            override fun onSelection(data: NativeSelectionAdapter.EnhancedSelectionData) { events += data }
            override fun onSelectionCancelled() { events += "cancelled" }
        }
        val controller = NativeSelectionController(FrameLayout(context), readView, adapter)

        page.selectWordAt(0, 1)
        controller.upSelectedEnd(35f, 25f)    // 'a' 'i' of "again": columns 0..3 of line 1
        // Showing the menu is what hands the selection to the listener; single() checks it came
        // once.
        controller.showTextActionMenu()
        val data = events.single() as NativeSelectionAdapter.EnhancedSelectionData
        assertEquals(3, data.chapterIndex)
        assertEquals(0, data.selectStartPos)
        // The text runs from position 0 through 'i' at 15, the two lines joined without the
        // newline.
        assertEquals("Hello worldagai", data.selectedText)

        // The start handle dragged past the end ('i', column 3) to column 5 turns the range round.
        controller.upSelectedStart(55f, 20f, 5f)
        assertEquals(15 until 18, page.selectedRange)

        // Cancelling clears the page's range and tells the listener.
        controller.onCancelSelect()
        assertNull(page.selectedRange)
        assertTrue(events.last() == "cancelled")
    }
}
