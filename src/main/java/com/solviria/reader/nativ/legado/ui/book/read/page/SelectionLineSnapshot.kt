package com.solviria.reader.nativ.legado.ui.book.read.page

/**
 * 选区行快照：封装选区计算所需的只读字段。
 * syntheticIndentColumnCount 是合成首行缩进的列数，columnUtf16Lengths 中
 * 前 syntheticIndentColumnCount 列是缩进，不属于文本内容。
 */
internal data class SelectionLineSnapshot(
    val text: String,
    val syntheticIndentColumnCount: Int,
    val columnUtf16Lengths: List<Int>,
)
