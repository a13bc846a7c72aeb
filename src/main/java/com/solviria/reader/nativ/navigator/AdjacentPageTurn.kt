package com.solviria.reader.nativ.navigator

/** A go-to that lands one page before or after the current one, turned as a page flip. */
enum class AdjacentPageTurn { FORWARD, BACKWARD, NONE }

/**
 * FORWARD when the target is the next page (in this chapter or the first page of the next one),
 * BACKWARD for the previous page; NONE when not animated, while animating, or for any farther jump.
 */
internal fun resolveAdjacentPageTurn(
    animated: Boolean,
    currentChapterIndex: Int,
    currentPageIndex: Int,
    currentChapterPageSize: Int,
    targetChapterIndex: Int,
    targetPageIndex: Int,
    targetChapterPageSize: Int,
    isAnimating: Boolean,
): AdjacentPageTurn {
    if (!animated || isAnimating) return AdjacentPageTurn.NONE
    if (targetChapterIndex == currentChapterIndex) {
        return when (targetPageIndex - currentPageIndex) {
            1 -> AdjacentPageTurn.FORWARD
            -1 -> AdjacentPageTurn.BACKWARD
            else -> AdjacentPageTurn.NONE
        }
    }
    if (targetChapterIndex == currentChapterIndex + 1 && targetPageIndex == 0 &&
        currentPageIndex == currentChapterPageSize - 1
    ) return AdjacentPageTurn.FORWARD
    if (targetChapterIndex == currentChapterIndex - 1 && currentPageIndex == 0 &&
        targetPageIndex == targetChapterPageSize - 1
    ) return AdjacentPageTurn.BACKWARD
    return AdjacentPageTurn.NONE
}
