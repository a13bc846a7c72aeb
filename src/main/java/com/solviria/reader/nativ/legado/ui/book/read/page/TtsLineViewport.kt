package com.solviria.reader.nativ.legado.ui.book.read.page

/**
 * TTS 朗读行的视口参数，用于计算滚动偏移量。
 *
 * @property lineTop 目标行顶部全局 Y 坐标
 * @property lineBottom 目标行底部全局 Y 坐标
 * @property visibleTop 可见区域顶部
 * @property visibleBottom 可见区域底部
 */
data class TtsLineViewport(
    val lineTop: Float,
    val lineBottom: Float,
    val visibleTop: Float,
    val visibleBottom: Float,
) {
    /** 计算理论滚动偏移量 */
    fun computeScrollOffset(): Int =
        ViewportUtils.computeScrollOffset(lineTop, lineBottom, visibleTop, visibleBottom)

    /** 当前行是否已在可见区域内 */
    fun isLineVisible(): Boolean =
        lineTop >= visibleTop && lineBottom <= visibleBottom
}
