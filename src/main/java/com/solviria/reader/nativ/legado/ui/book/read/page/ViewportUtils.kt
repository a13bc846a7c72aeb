package com.solviria.reader.nativ.legado.ui.book.read.page

import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * 行视口计算工具。
 * 封装视口偏移量计算逻辑。
 */
internal object ViewportUtils {

    /**
     * 计算理论滚动偏移量。
     *
     * - 行顶部超出可见区域上边时：偏移量 = visibleTop - lineTop（向上取整）
     * - 行底部超出可见区域下边时：偏移量 = 可见区域中心 - 行中心（四舍五入）
     *
     * @param lineTop 目标行顶部全局 Y 坐标
     * @param lineBottom 目标行底部全局 Y 坐标
     * @param visibleTop 可见区域顶部
     * @param visibleBottom 可见区域底部
     * @return 理论滚动偏移量（0=行已可见）
     */
    fun computeScrollOffset(
        lineTop: Float,
        lineBottom: Float,
        visibleTop: Float,
        visibleBottom: Float,
    ): Int {
        // Lines cut off above are scrolled just enough to show their top; lines below the viewport
        // are centred. Negative results move content up.
        return when {
            // Rounds up so no fraction of the line stays hidden, e.g. visibleTop 100, lineTop 97.5
            // gives 3.
            lineTop < visibleTop -> ceil(visibleTop - lineTop).toInt()
            lineBottom > visibleBottom ->
                ((visibleTop + visibleBottom) / 2f - (lineTop + lineBottom) / 2f).roundToInt()
            else -> 0
        }
    }
}
