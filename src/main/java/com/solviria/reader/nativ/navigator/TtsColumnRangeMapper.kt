/*
 * Finds which columns of a laid-out text line overlap the chapter character range from start up to
 * endExclusive. matchingColumns turns each column into a ColumnSpec, with non-text columns treated
 * as one-character placeholders. matchingIndices then walks these specs with a running chapter
 * position and returns the overlapping indices, which are mapped back to TextColumn objects.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn

internal object TtsColumnRangeMapper {

    /**
     * A negative chapterPos means the column's start is taken from the running cursor instead.
     */
    internal data class ColumnSpec(
        val isText: Boolean,
        val isSyntheticIndent: Boolean,
        val chapterPos: Int,
        val charLength: Int,
    )

    internal fun matchingIndices(
        lineChapterPosition: Int,
        columns: List<ColumnSpec>,
        start: Int,
        endExclusive: Int,
    ): List<Int> {
        /**
         * An empty or inverted range matches nothing.
         */
        if (start >= endExclusive) return emptyList()
        val matches = mutableListOf<Int>()
        var cursor = lineChapterPosition
        columns.forEachIndexed { index, column ->
            when {
                // A non-text column always advances the cursor by exactly one, whatever its
                // charLength, and is never matched.
                !column.isText -> cursor += 1
                // A synthetic indent neither advances the cursor nor matches.
                column.isSyntheticIndent -> Unit
                else -> {
                    // Example: the line starts at 100 with text "ab" (pos -1), a non-text column
                    // and text "c" (pos 103). The spans are 100–102, then cursor 103, then
                    // 103–104. A range from 101 to 104 matches indices 0 and 2.
                    if (column.chapterPos >= 0) cursor = column.chapterPos
                    val columnStart = cursor
                    val columnEnd = columnStart + column.charLength
                    if (columnEnd > start && columnStart < endExclusive) matches += index
                    cursor = columnEnd
                }
            }
        }
        return matches
    }

    fun matchingColumns(
        line: TextLine,
        start: Int,
        endExclusive: Int,
    ): List<TextColumn> {
        val columns = line.columns
        return matchingIndices(
            line.chapterPosition,
            columns.map { column ->
                val text = column as? TextColumn
                if (text == null) {
                    ColumnSpec(false, false, -1, 1)
                } else {
                    ColumnSpec(
                        isText = true,
                        isSyntheticIndent = text.isSyntheticIndent,
                        chapterPos = text.chapterPos,
                        charLength = text.charData.length,
                    )
                }
            },
            start,
            endExclusive,
        ).mapNotNull { columns[it] as? TextColumn }
    }
}
