/*
 * Lays chapter text out with ChapterProvider under native graphics, so real font metrics decide
 * the line breaks. ColorPalette and the provider are set as shared state, so each test first sets
 * a fixed style and a 480 by 360 view. The tests check that lines stay inside the page box and
 * that page starts map back to their pages. They also check that column positions cover the whole
 * text, that lines break at words, that CJK marks stay off line starts, and that justification and
 * the first-line indent behave. A last test selects a word and reads back its range and text.
 */
package com.solviria.reader.nativ

import chaptertext.BookContent
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutListener
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import palette.ColorPalette

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChapterLayoutTest {

    /**
     * Sets the fixed style before each test so layout results do not depend on settings left by
     * another test.
     */
    @Before
    fun style() {
        ColorPalette.fontSize = 18
        ColorPalette.lineSpacing = 10
        ColorPalette.paragraphSpacing = 6
        ColorPalette.horizontalMargin = 10
        ColorPalette.verticalMargin = 10
        ColorPalette.textJustify = true
        ColorPalette.firstLineIndentEnabled = true
        ChapterProvider.upStyle()
        ChapterProvider.upViewSize(480, 360)
    }

    /**
     * runBlocking passes its own scope as the first argument. The paragraphs become the chapter's
     * content under the title "Chapter 1".
     */
    private fun layout(vararg paragraphs: String): TextChapter = runBlocking {
        ChapterProvider.getTextChapterAsync(
            this, Book(bookUrl = "/b.txt"), BookChapter(title = "Chapter 1"), "Chapter 1",
            BookContent(false, paragraphs.toList()), 1,
        )
    }

    private val english = "The quick brown fox jumps over the lazy dog while the reader turns the page. "
    private val chinese = "天地玄黄，宇宙洪荒。日月盈昃，辰宿列张。寒来暑往，秋收冬藏。闰余成岁，律吕调阳。"

    @Test
    fun laysChapterTextOutIntoPagesWithinThePageBox() {
        // Twelve paragraphs, each holding the sentence three times, give more than two pages.
        val chapter = layout(*Array(12) { english.repeat(3) })
        var heard = false
        // The layout has already finished, yet heard is true right after this call. So a listener
        // set on a completed chapter is still told of completion.
        chapter.setProgressListener(object : LayoutListener {
            override fun onLayoutCompleted() { heard = true }
        })
        assertTrue(heard && chapter.isCompleted())
        assertTrue(chapter.pageSize > 2)
        val bottom = ChapterProvider.paddingTop + ChapterProvider.visibleHeight
        // The right edge gets 0.5 px of slack for rounding.
        val right = ChapterProvider.paddingLeft + ChapterProvider.visibleWidth + 0.5f
        chapter.pages.forEachIndexed { i, page ->
            assertTrue(page.lines.all { it.lineBottom <= bottom })
            assertTrue(page.lines.all { l -> l.columns.all { it.start >= ChapterProvider.paddingLeft && it.end <= right } })
            // Each page starts where the text left off, and a page's start maps back to the page.
            assertEquals(i, chapter.getPageIndexByCharIndex(chapter.getReadLength(i)))
        }
        // The columns' chapter positions point at their chars, so the pages hold the whole text.
        val cols = chapter.pages.flatMap { p -> p.lines.flatMap { it.textColumns() } }
        // Each column's chapterPos must point at its own chars in the chapter content.
        assertTrue(cols.all { chapter.content.startsWith(it.charData, it.chapterPos) })
        // Newlines are not laid out as columns, so they are removed before the lengths are
        // compared.
        assertEquals(chapter.content.replace("\n", "").length, cols.sumOf { it.charData.length })
    }

    @Test
    fun breaksLinesAtWordsAndKeepsCjkMarksOffLineStarts() {
        val chapter = layout(english.repeat(4), chinese.repeat(6))
        // Title lines are dropped. The English paragraph is numbered 1 and the CJK one 2.
        val lines = chapter.pages.flatMap { it.lines }.filter { !it.isTitle }
        val englishLines = lines.filter { it.paragraphNum == 1 }
        val cjkLines = lines.filter { it.paragraphNum == 2 }
        assertTrue(englishLines.size > 2 && cjkLines.size > 2)
        val words = english.split(" ").filter { it.isNotEmpty() }.toSet()
        // Every word on a line must be a whole word of the sentence, so no word is split across
        // two lines.
        englishLines.forEach { line -> assertTrue(line.text, line.text.trim().split(" ").all { it in words }) }
        // No CJK line may begin with a full-width comma or full stop.
        cjkLines.forEach { line -> assertFalse(line.text, line.text.first() in "，。") }
        // Justified full lines reach the right edge; the paragraph's last line does not stretch.
        val right = (ChapterProvider.paddingLeft + ChapterProvider.visibleWidth).toFloat()
        // Every CJK line but the last must end within 1.5 px of the right edge.
        cjkLines.dropLast(1).forEach { assertEquals(right, it.columns.last().end, 1.5f) }
        // The paragraph's last line must end at least 20 px short of the edge.
        assertTrue(cjkLines.last().columns.last().end < right - 20f)
        // The first line of a paragraph carries the synthetic indent, which is not text.
        assertEquals(2, cjkLines.first().syntheticIndentColumnCount)
        // The line's text starts with the paragraph's first chars, so the indent columns are not
        // part of the text.
        assertTrue(cjkLines.first().text.startsWith("天地"))
    }

    @Test
    fun selectsAWordOnAPageAndGivesItsRangeAndText() {
        val chapter = layout(english.repeat(2))
        val page = chapter.pages[0]
        val lineIndex = page.lines.indexOfFirst { !it.isTitle }
        val line = page.lines[lineIndex]
        // "brown" is the first word with a "b", so this finds the column holding its first char.
        val column = line.columns.indexOfFirst { (it as TextColumn).charData == "b" }
        // selectWordAt returns the selected range, and the !! fails the test if no word is found.
        val range = page.selectWordAt(lineIndex, column)!!
        assertEquals("brown", page.selectedText)
        // selectedRange is inclusive, so its last index needs +1 for substring.
        assertEquals("brown", chapter.content.substring(page.selectedRange!!.first, page.selectedRange!!.last + 1))
        assertEquals(lineIndex, range.startLineIndex)
        page.clearSelection()
        // After clearing, selectedText is empty, not null.
        assertEquals("", page.selectedText)
    }
}
