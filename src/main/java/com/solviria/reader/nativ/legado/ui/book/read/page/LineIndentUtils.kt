/*
 * Works out how many leading indent columns a laid-out line renders with, and whether a column
 * lies inside a comparison window past that indent. Both functions are stateless and take every
 * input as a parameter, so calls can happen in any order.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page

/**
 * 行级排版计算工具。
 * 封装段落首行缩进计算与列命中判断的无状态纯函数。
 */
internal object LineIndentUtils {

    /**
     * 计算缩进列数。
     *
     * 首行（isParagraphStart=true）：结合行首空白字符数计算缩进。
     * 非首行（isParagraphStart=false）：返回限定在 [0, columnCount] 内的 syntheticIndentColumnCount。
     *
     * @param syntheticIndentColumnCount 原始缩进列数
     * @param columnCount 行总列数
     * @param isParagraphStart 是否段落首行
     * @param lineText 行文本（用于计算首行前导空白）
     * @return 有效渲染后的缩进列数
     */
    fun computeIndentColumns(
        syntheticIndentColumnCount: Int,
        columnCount: Int,
        isParagraphStart: Boolean,
        lineText: String,
    ): Int {
        // Clamps the synthetic indent to the line width: 5 with 3 columns gives 3, and -1 gives 0.
        val baseIndent = syntheticIndentColumnCount.coerceIn(0, columnCount)
        // Continuation lines use only the clamped synthetic indent and ignore whitespace in their
        // text.
        if (!isParagraphStart) return baseIndent
        val leadingSpaces = lineText.takeWhile { it.isWhitespace() }.length
        // Counts the columns left free after the line's text, or 0 when the text fills or
        // overflows the line.
        val availableIndent = (columnCount - lineText.length).coerceAtLeast(0)
        // If the synthetic indent fits in the free space, it stacks on the text's own leading
        // whitespace. With 20 columns, 10 characters including 2 leading spaces and a base of 2,
        // the result is 2+2 = 4.
        return if (baseIndent > 0 && availableIndent >= baseIndent) {
            (baseIndent + leadingSpaces).coerceAtMost(columnCount)
        } else {
            // Otherwise the larger value wins without stacking. With 19 characters the free space
            // is 1, so max(2, 2) = 2.
            maxOf(baseIndent, leadingSpaces).coerceAtMost(columnCount)
        }
    }

    /**
     * 判断列是否处于比较区间内，且不属于前 leadingIndentColumnCount 个缩进列。
     */
    fun isColumnInRange(
        compareStart: Int,
        compareEnd: Int,
        columnIndex: Int,
        leadingIndentColumnCount: Int,
    ): Boolean =
        columnIndex >= leadingIndentColumnCount && compareStart >= 0 && compareEnd <= 0
}
