package com.solviria.reader.nativ.legado.ui.book.read.page.entities

import android.graphics.Typeface
import com.solviria.reader.nativ.css.ParagraphStyle
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.BaseColumn
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn

/**
 * One laid-out line of a page. [lineTop], [lineBase] and [lineBottom] are y values in the page;
 * [chapterPosition] is the chapter offset of the line's first char.
 */
class TextLine(
    var text: String = "",
    val isTitle: Boolean = false,
) {
    val columns = ArrayList<BaseColumn>()
    var lineTop = 0f
    var lineBase = 0f
    var lineBottom = 0f
    var chapterPosition = 0
    var pagePosition = 0
    var paragraphNum = 0
    var isParagraphEnd = false
    var syntheticIndentColumnCount = 0
    var paragraphStyle: ParagraphStyle? = null
    var isReadAloud = false
    var isDropCapLine = false

    // How many columns carry each flag; the columns keep these counts.
    var inlineStyleColumnCount = 0
    var searchResultColumnCount = 0
    var linkColumnCount = 0
    var ttsColumnCount = 0
    var highlightDecorationColumnCount = 0

    /** Bumped whenever a column changes how it draws; a cached drawing of the line is stale then. */
    var drawVersion = 0
        private set

    val charSize: Int get() = text.length
    val height: Float get() = lineBottom - lineTop

    fun addColumn(column: BaseColumn) {
        column.textLine = this
        columns.add(column)
    }

    fun invalidate() {
        drawVersion++
    }

    /** The text columns after the synthetic indent, each with its chapter position. */
    fun textColumns(): List<TextColumn> =
        columns.filterIsInstance<TextColumn>().filter { !it.isSyntheticIndent }

    fun resolveTypefaceForFamilyKey(key: String): Typeface? =
        Typeface.create(key, Typeface.NORMAL)

    companion object {
        val emptyTextLine = TextLine()
    }

    /** The paragraph this line belongs to. */
    val paragraphIdx: Int get() = paragraphNum

    /** The synthetic indent columns at the line's start. */
    val indentSize: Int get() = syntheticIndentColumnCount
}
