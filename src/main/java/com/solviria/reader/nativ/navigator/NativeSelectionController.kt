package com.solviria.reader.nativ.navigator

import android.view.View
import com.solviria.reader.nativ.legado.ui.book.read.page.LongPressSelectionRange
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import app.readbook.ReadBookController

/**
 * The text selection on the native reader's current page. A selection starts on the page (a long
 * press selects a word); its handles then move to the char under a point, and the selection is
 * handed to [selectionAdapter] when the action menu is asked for.
 */
class NativeSelectionController(
    private val rootWrapper: View,
    private val readView: ReadView,
    var selectionAdapter: NativeSelectionAdapter,
) {
    private var released = false

    private val page: TextPage? get() = readView.curPage.textPage

    /** Moves the selection's start to the char at ([x], [y] + [offset]) of the reader. */
    fun upSelectedStart(x: Float, y: Float, offset: Float) {
        val (line, column) = hit(x, y + offset) ?: return
        val range = currentRange() ?: return
        select(range.copy(startLineIndex = line, startColumnIndex = column))
    }

    /** Moves the selection's end to the char at ([x], [y]) of the reader. */
    fun upSelectedEnd(x: Float, y: Float) {
        val (line, column) = hit(x, y) ?: return
        val range = currentRange() ?: return
        select(range.copy(endLineIndex = line, endColumnIndex = column))
    }

    /** Hands the selected text and its chapter range to the adapter. */
    fun showTextActionMenu() {
        if (released) return
        val page = page ?: return
        val range = page.selectedRange ?: return
        val chapter = ReadBookController.curChapter ?: return
        selectionAdapter.onSelectionCompleted(page.chapterIndex, range.first, range.last + 1, page.selectedText, chapter.content)
    }

    fun onCancelSelect() {
        readView.curPage.clearSelection(redraw = true)
        readView.textSelected = false
        if (!released) selectionAdapter.onSelectionCancelled()
    }

    fun release() {
        if (released) return
        readView.curPage.clearSelection(redraw = true)
        readView.textSelected = false
        released = true
    }

    /** The selected columns' first and last (line, column), or null when nothing is selected. */
    private fun currentRange(): LongPressSelectionRange? {
        val cells = page?.lines?.flatMapIndexed { li, line ->
            line.columns.mapIndexedNotNull { ci, col -> if ((col as? TextColumn)?.selected == true) li to ci else null }
        }.orEmpty()
        if (cells.isEmpty()) return null
        return LongPressSelectionRange(cells.first().first, cells.first().second, cells.last().first, cells.last().second)
    }

    /** A range whose ends were dragged past each other is turned round before it is applied. */
    private fun select(range: LongPressSelectionRange) {
        val page = page ?: return
        val ordered = if (range.startLineIndex > range.endLineIndex ||
            (range.startLineIndex == range.endLineIndex && range.startColumnIndex > range.endColumnIndex)
        ) LongPressSelectionRange(range.endLineIndex, range.endColumnIndex, range.startLineIndex, range.startColumnIndex) else range
        page.select(ordered)
        readView.textSelected = true
        readView.curPage.contentTextView.invalidate()
    }

    /** The (line, column) under ([x], [y]) of the reader, in the current page. */
    private fun hit(x: Float, y: Float): Pair<Int, Int>? {
        if (released) return null
        val pageView = readView.curPage
        val text = pageView.contentTextView
        val px = x - rootWrapper.left - readView.left - pageView.left - text.left
        val py = y - rootWrapper.top - readView.top - pageView.top - text.top
        val lines = page?.lines ?: return null
        val lineIndex = lines.indexOfFirst { py >= it.lineTop && py < it.lineBottom }.takeIf { it >= 0 } ?: return null
        val columns = lines[lineIndex].columns
        val columnIndex = columns.indexOfFirst { it.isTouch(px) }.takeIf { it >= 0 }
            ?: if (px < (columns.firstOrNull()?.start ?: 0f)) 0 else columns.lastIndex
        return if (columnIndex < 0) null else lineIndex to columnIndex
    }
}
