/*
 * Finds the text a long press selects across a run of laid-out lines and returns it as line and
 * column coordinates. selectWordAt joins every line's text into one string and records where each
 * line starts. It turns the touched column into a global offset with columnToTextOffset and widens
 * that offset by character class. findLineColumnForOffset then maps the range's first and last
 * characters back to columns. Both mappings skip a line's synthetic indent columns, which carry no
 * text.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page

/**
 * 单词边界选择器：根据给定行快照和坐标，计算单词/中文/非词边界范围。
 * 纯计算，不持有 View/Context 引用。
 */
internal object WordSelector {

    /**
     * Each regex is tested with matches against a one-character string, so exactly that character
     * must fit the class.
     */
    private val cjkRegex = Regex("[\\u4e00-\\u9fa5]")
    private val nonWordRegex = Regex("[^\\w\\s]")
    private val wordCharRegex = Regex("[A-Za-z0-9_]")

    /**
     * 根据行快照和列索引，计算单词/中文/标点的选择范围。
     *
     * @param lines 行快照列表
     * @param touchedLineIndex 长按命中的行索引
     * @param touchedColumnIndex 长按命中的列索引（含合成缩进列）
     * @return 选择范围，失败时返回 null
     */
    fun selectWordAt(
        lines: List<SelectionLineSnapshot>,
        touchedLineIndex: Int,
        touchedColumnIndex: Int,
    ): LongPressSelectionRange? {
        // An out-of-range line index or an empty touched line produces no selection.
        val hitLine = lines.getOrNull(touchedLineIndex) ?: return null
        if (hitLine.text.isEmpty()) return null

        // 构建全局文本与行首偏移映射
        val lineTextStarts = IntArray(lines.size)
        // Lines are joined without separators, so a word can run across a line break.
        val fullText = buildString {
            lines.forEachIndexed { index, line ->
                lineTextStarts[index] = length
                append(line.text)
            }
        }
        if (fullText.isEmpty()) return null

        val globalOffset = (lineTextStarts[touchedLineIndex] + columnToTextOffset(hitLine, touchedColumnIndex)).coerceIn(0, fullText.lastIndex)
        val center = fullText[globalOffset]
        val isCjk = cjkRegex.matches(center.toString())
        val isNonWord = nonWordRegex.matches(center.toString())

        // range.last 为不包含在选区内的结束偏移
        val range = when {
            // A CJK hit takes two UTF-16 units from the touched one, capped at the end of the
            // text.
            isCjk -> globalOffset..(globalOffset + 2).coerceAtMost(fullText.length)
            isNonWord -> globalOffset..(globalOffset + 1).coerceAtMost(fullText.length)
            // An ASCII word character extends in both directions to the nearest non-word
            // character. For lines "he" and "llo!", a touch at offset 3 gives 0..5, which is
            // "hello".
            wordCharRegex.matches(center.toString()) -> {
                var start = globalOffset
                while (start > 0 && wordCharRegex.matches(fullText[start - 1].toString())) start--
                var end = globalOffset
                while (end < fullText.length && wordCharRegex.matches(fullText[end].toString())) end++
                start..end
            }
            else -> globalOffset..(globalOffset + 1).coerceAtMost(fullText.length)
        }

        val start = findLineColumnForOffset(lines, lineTextStarts, range.first) ?: return null
        // The last selected character sits at range.last - 1. If either end maps to no column,
        // nothing is selected.
        val end = findLineColumnForOffset(lines, lineTextStarts, range.last - 1) ?: return null
        return LongPressSelectionRange(start.first, start.second, end.first, end.second)
    }

    /**
     * Sums the widths of the text columns before columnIndex, counting zero-width columns as 1.
     * With an indent of 2, widths [1,1,1,2,1] and column 4, the result is 1+2 = 3.
     */
    private fun columnToTextOffset(line: SelectionLineSnapshot, columnIndex: Int): Int {
        var offset = 0
        val syntheticIndentColumns = line.syntheticIndentColumnCount.coerceIn(0, line.columnUtf16Lengths.size)
        for (index in syntheticIndentColumns until columnIndex.coerceIn(syntheticIndentColumns, line.columnUtf16Lengths.size)) {
            offset += line.columnUtf16Lengths[index].coerceAtLeast(1)
        }
        // The cap keeps the offset inside the line's text even when rounding widths up overshoots
        // it.
        return offset.coerceAtMost(line.text.length)
    }

    /**
     * Returns the first line in list order whose text holds the offset, paired with the column
     * whose span covers it.
     */
    private fun findLineColumnForOffset(
        lines: List<SelectionLineSnapshot>,
        lineTextStarts: IntArray,
        textOffset: Int,
    ): Pair<Int, Int>? {
        lines.forEachIndexed { lineIndex, line ->
            val lineTextOffset = textOffset - lineTextStarts[lineIndex]
            if (lineTextOffset < 0 || lineTextOffset >= line.text.length) return@forEachIndexed
            var currentTextOffset = 0
            // Starts at the same clamped indent end as columnToTextOffset, so the two conversions
            // agree.
            for (columnIndex in line.syntheticIndentColumnCount.coerceIn(0, line.columnUtf16Lengths.size) until line.columnUtf16Lengths.size) {
                val nextTextOffset = currentTextOffset + line.columnUtf16Lengths[columnIndex].coerceAtLeast(1)
                if (lineTextOffset in currentTextOffset until nextTextOffset) {
                    return Pair(lineIndex, columnIndex)
                }
                currentTextOffset = nextTextOffset
            }
        }
        // Reached when the offset lies outside every line or past the text that a line's columns
        // cover.
        return null
    }
}
