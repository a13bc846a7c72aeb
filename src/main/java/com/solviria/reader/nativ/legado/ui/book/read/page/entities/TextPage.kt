package com.solviria.reader.nativ.legado.ui.book.read.page.entities

import com.solviria.reader.nativ.legado.ui.book.read.page.LongPressSelectionRange
import com.solviria.reader.nativ.legado.ui.book.read.page.SelectionLineSnapshot
import com.solviria.reader.nativ.legado.ui.book.read.page.WordSelector
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn

/** One page of a chapter: its lines, in order, and the text they show. */
class TextPage(
    var index: Int = 0,
    var title: String = "",
    var chapterIndex: Int = 0,
) {
    val lines = ArrayList<TextLine>()
    var height = 0f

    val text: String
        get() = buildString {
            lines.forEach { append(it.text); if (it.isParagraphEnd) append('\n') }
        }
    val lineSize: Int get() = lines.size
    val charSize: Int get() = text.length
    /** Chapter offset of the page's first char. */
    val chapterPosition: Int get() = lines.firstOrNull()?.chapterPosition ?: 0

    fun getLine(index: Int): TextLine = lines.getOrElse(index) { TextLine.emptyTextLine }

    /** Selects the word (or CJK pair, or mark) at column [columnIndex] of line [lineIndex]. */
    internal fun selectWordAt(lineIndex: Int, columnIndex: Int): LongPressSelectionRange? {
        val snapshots = lines.map { line ->
            SelectionLineSnapshot(
                line.text,
                line.syntheticIndentColumnCount,
                line.columns.map { (it as? TextColumn)?.charData?.length ?: 1 },
            )
        }
        return WordSelector.selectWordAt(snapshots, lineIndex, columnIndex)?.also { select(it) }
    }

    /** Marks the columns from the start to the end (inclusive) of [range] selected, others not. */
    internal fun select(range: LongPressSelectionRange) {
        lines.forEachIndexed { li, line ->
            line.columns.forEachIndexed { ci, col ->
                if (col !is TextColumn) return@forEachIndexed
                val afterStart = li > range.startLineIndex ||
                    (li == range.startLineIndex && ci >= range.startColumnIndex)
                val beforeEnd = li < range.endLineIndex ||
                    (li == range.endLineIndex && ci <= range.endColumnIndex)
                col.selected = afterStart && beforeEnd && !col.isSyntheticIndent
            }
        }
    }

    fun clearSelection() {
        lines.forEach { line -> line.columns.forEach { (it as? TextColumn)?.selected = false } }
    }

    private fun selectedColumns(): List<TextColumn> =
        lines.flatMap { it.columns }.filterIsInstance<TextColumn>().filter { it.selected }

    val selectedText: String
        get() = selectedColumns().joinToString("") { it.charData }

    /** Chapter offsets [start, end) of the selection, or null when nothing is selected. */
    val selectedRange: IntRange?
        get() {
            val cols = selectedColumns().filter { it.chapterPos >= 0 }
            if (cols.isEmpty()) return null
            return cols.first().chapterPos until cols.last().chapterPos + cols.last().charData.length
        }

    /** The columns marked as search hits on this page. */
    val searchResult = ArrayList<TextColumn>()
}
