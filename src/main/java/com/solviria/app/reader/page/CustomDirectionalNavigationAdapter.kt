/*
 * Turns a tap on the reader into a page turn or a centre action. The left edge goes backward, the
 * right edge goes forward, and any other tap calls onCenterTap; the page-turn callbacks run before
 * the navigator moves.
 */
package com.solviria.app.reader.page

import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.shared.publication.Locator

/**
 * 点击翻页：点在页面左右两侧（各占 [edgeRatio]）翻到上一页/下一页，点在中间交给 [onCenterTap]（菜单）。
 * 滚动模式、或关闭了点击翻页时，整页都算中间。
 */
class CustomDirectionalNavigationAdapter(
    private val navigator: OverflowableNavigator,
    private val viewModel: ReaderViewModel,
    private val onCenterTap: () -> Unit,
    private val onPreviousPageTap: () -> Unit,
    private val onNextPageTap: () -> Unit,
    private val edgeRatio: Float = 0.3f,
) : InputListener {

    override fun onTap(event: TapEvent, clickedBlank: Boolean, clickedLocator: Locator?): Boolean {
        val width = navigator.publicationView.width
        val overflow = navigator.overflow.value
        val x = event.point.x
        // Zero width, scroll mode or disabled tap-to-page sends every tap to the centre. With
        // width 1000 and ratio 0.3, x below 300 goes back and x above 700 goes forward.
        val turnsPages = width > 0 && !overflow.scroll && overflow.isClickToPage
        when {
            turnsPages && x < width * edgeRatio -> {
                onPreviousPageTap()
                navigator.goBackward(animated = true)
            }
            turnsPages && x > width * (1 - edgeRatio) -> {
                onNextPageTap()
                navigator.goForward(animated = true)
            }
            else -> onCenterTap()
        }
        return true
    }
}
