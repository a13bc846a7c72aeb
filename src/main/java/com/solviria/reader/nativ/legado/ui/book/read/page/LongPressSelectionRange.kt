package com.solviria.reader.nativ.legado.ui.book.read.page

/**
 * 长按选中范围：单词边界对应的行/列坐标。
 */
internal data class LongPressSelectionRange(
    val startLineIndex: Int,
    val startColumnIndex: Int,
    val endLineIndex: Int,
    val endColumnIndex: Int,
)
