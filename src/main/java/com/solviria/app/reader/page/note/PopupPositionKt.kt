/*
 * Picks whether a selection popup goes below the selection (arrow up) or above it, then clamps its
 * top inside the content bounds.
 */
package com.solviria.app.reader.page.note

/**
 * Computes whether the popup should be placed above or below the selection.
 */
internal fun calculatePopupPosition(
    contentTop: Float,
    contentBottom: Float,
    interactionTop: Float,
    interactionBottom: Float,
    popupHeight: Float,
    gap: Float
): SelectionMenuVerticalPlacement {
    val safePopupHeight = popupHeight.coerceAtLeast(0f)
    val safeGap = gap.coerceAtLeast(0f)
    val spaceAbove = interactionTop - safeGap - contentTop
    val spaceBelow = contentBottom - interactionBottom - safeGap
    // Below is chosen only when the popup does not fit above and the space below either fits it or
    // is at least as large; e.g. above 40, below 100, height 80 goes below.
    val showArrowUp = !(spaceAbove >= safePopupHeight) &&
        (spaceBelow >= safePopupHeight || spaceBelow >= spaceAbove)
    val desiredTop = if (showArrowUp) {
        interactionBottom + safeGap
    } else {
        interactionTop - safeGap - safePopupHeight
    }
    // Coerced so the clamp range stays valid when the popup is taller than the content area.
    val maxPopupTop = (contentBottom - safePopupHeight).coerceAtLeast(contentTop)
    val clampedTop = desiredTop.coerceIn(contentTop, maxPopupTop)
    return SelectionMenuVerticalPlacement(
        popupY = clampedTop.toInt(),
        showArrowUp = showArrowUp
    )
}
