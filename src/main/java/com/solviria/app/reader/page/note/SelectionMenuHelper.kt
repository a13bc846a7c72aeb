package com.solviria.app.reader.page.note

import android.content.res.Resources
import android.graphics.RectF
import android.view.View
import logging.Logger
import selection.NativeSelectionData

internal class SelectionMenuHelper {
    /**
     * Read once when the helper is created. The horizontal clamp below uses these values.
     */
    private val screenWidth: Int = Resources.getSystem().displayMetrics.widthPixels
    private val screenHeight: Int = Resources.getSystem().displayMetrics.heightPixels

    /**
     * Everything here is in window coordinates. The selection rects are shifted by the view's
     * window position plus its padding. The menu is kept inside the view's padded content area
     * vertically and inside the screen horizontally.
     */
    fun computeMenuPlacement(
        renderView: View,
        popupWidth: Int,
        popupHeight: Int,
        selectionMenuArrowWidthHeight: Int,
        selectionData: NativeSelectionData,
        selectionInteractionBoundsInWindow: RectF?,
        selectionMenuGap: Int
    ): SelectionMenuLayout.InternalParams {
        val renderViewLocationInWindow = IntArray(2)
        renderView.getLocationInWindow(renderViewLocationInWindow)
        val renderViewLocation = RenderViewLocation(
            renderViewLeft = renderViewLocationInWindow[0],
            renderViewTop = renderViewLocationInWindow[1],
            renderViewWidth = renderView.width,
            renderViewHeight = renderView.height,
            renderViewPaddingLeft = renderView.paddingLeft,
            renderViewPaddingRight = renderView.paddingRight,
            renderViewPaddingTop = renderView.paddingTop,
            renderViewPaddingBottom = renderView.paddingBottom
        )
        val selectionRectF = convertToNativeSelection(
            renderViewLocation,
            renderView,
            selectionData
        )
        val startRect = selectionRectF.startRect
        val endRect = selectionRectF.endRect
        // The interaction bounds can only widen the vertical span, never shrink it. When they are
        // null, the span comes from the selection rects alone.
        val interactionTop = minOf(startRect.top, selectionInteractionBoundsInWindow?.top ?: startRect.top)
        val interactionBottom = maxOf(endRect.bottom, selectionInteractionBoundsInWindow?.bottom ?: endRect.bottom)
        val verticalPlacement = calculatePopupPosition(
            contentTop = (renderViewLocation.renderViewTop + renderViewLocation.renderViewPaddingTop).toFloat(),
            contentBottom = (renderViewLocation.renderViewTop + renderViewLocation.renderViewHeight - renderViewLocation.renderViewPaddingBottom).toFloat(),
            interactionTop = interactionTop,
            interactionBottom = interactionBottom,
            popupHeight = popupHeight.toFloat(),
            gap = selectionMenuGap.toFloat()
        )
        val popupY = verticalPlacement.popupY
        val showArrowUp = verticalPlacement.showArrowUp
        // An up arrow means the menu sits below the selection, so it centers on the end rect.
        // Otherwise it centers on the start rect.
        val centerX = if (showArrowUp) endRect.centerX() else startRect.centerX()
        // coerceIn throws when the max is below the min, so a popup at least as wide as the screen
        // is pinned to x 0 instead.
        val popupX = if (popupWidth >= screenWidth) 0
        else {
            // Example: screen 1080, popup 400, centerX 1000 gives rawX 800, which is clamped to
            // 680.
            val rawX = centerX - popupWidth / 2
            rawX.toInt().coerceIn(0, screenWidth - popupWidth)
        }
        // The arrow is placed relative to the popup's left edge, so it still points at centerX
        // after clamping. Example: 1000 - 680 - 20 = 300 for a 40 px arrow.
        val arrowLeft = (centerX - popupX - selectionMenuArrowWidthHeight / 2.0).toInt()
        return SelectionMenuLayout.InternalParams(
            popupX = popupX,
            popupY = popupY,
            showArrowUp = showArrowUp,
            arrowOffsetX = arrowLeft
        )
    }

    /**
     * Converts the selection data relative to the RenderView to a selection data relative to the window.
     *
     * @param renderViewLocation window position and padding information of the RenderView
     * @param renderView the currently converted RenderView
     * @param renderViewSelectionData the current selection data relative to the RenderView
     * @return returns the selection data relative to the window
     */
    private fun convertToNativeSelection(
        renderViewLocation: RenderViewLocation,
        renderView: View,
        renderViewSelectionData: NativeSelectionData
    ): NativeSelectionData {
        val viewLeft = renderViewLocation.renderViewLeft
        val viewTop = renderViewLocation.renderViewTop
        val paddingLeft = renderViewLocation.renderViewPaddingLeft
        val paddingTop = renderViewLocation.renderViewPaddingTop
        Logger.d(
            "SelectionMenuHelper",
            "convertRenderViewSelectionData2NativeSelectionData: renderViewPaddingLeft=${paddingLeft}, renderViewPaddingTop=${paddingTop}"
        )

        return renderViewSelectionData.copy(
            startRect = offsetRect(
                renderViewLeft = viewLeft,
                renderViewTop = viewTop,
                renderViewPaddingLeft = paddingLeft,
                renderViewPaddingTop = paddingTop,
                renderRectF = renderViewSelectionData.startRect
            ),
            endRect = offsetRect(
                renderViewLeft = viewLeft,
                renderViewTop = viewTop,
                renderViewPaddingLeft = paddingLeft,
                renderViewPaddingTop = paddingTop,
                renderRectF = renderViewSelectionData.endRect
            )
        )
    }

    /**
     * Convert view relative coordinates to window coordinates.
     *
     * @param renderViewLeft the position x of the current scope relative to the window
     * @param renderViewTop the position y of the current scope relative to the window
     * @param renderViewPaddingLeft view.paddingLeft
     * @param renderViewPaddingTop view.paddingTop
     * @param renderRectF the RectF object of the current rectangular area, which is relative to the renderView position
     * @return RectF object with position information relative to the window
     */
    private fun offsetRect(
        renderViewLeft: Int,
        renderViewTop: Int,
        renderViewPaddingLeft: Int,
        renderViewPaddingTop: Int,
        renderRectF: RectF
    ): RectF {
        // Selection rects are taken as relative to the view's padded content area, not its outer
        // bounds.
        val windowStartX = (renderViewLeft + renderViewPaddingLeft).toFloat()
        val windowStartY = (renderViewTop + renderViewPaddingTop).toFloat()
        return RectF(
            renderRectF.left + windowStartX,
            renderRectF.top + windowStartY,
            renderRectF.right + windowStartX,
            renderRectF.bottom + windowStartY
        )
    }

    private data class RenderViewLocation(
        val renderViewLeft: Int,
        val renderViewTop: Int,
        val renderViewWidth: Int,
        val renderViewHeight: Int,
        val renderViewPaddingLeft: Int,
        val renderViewPaddingRight: Int,
        val renderViewPaddingTop: Int,
        val renderViewPaddingBottom: Int,
    )

    companion object
}
