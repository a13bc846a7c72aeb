/*
 * Both helpers step from a chapter index to the nearest index on one side that is not hidden, and
 * return null when no such index exists.
 */
package com.solviria.reader.nativ.navigator

internal fun nextVisibleChapterIndex(
    centerIndex: Int,
    chapterCount: Int,
    hiddenChapterIndices: Set<Int>,
): Int? = ((centerIndex + 1) until chapterCount).firstOrNull { it !in hiddenChapterIndices }

/**
 * The index < chapterCount check lets an out-of-range center still land on a valid index: center
 * 10, count 5, hidden {4} skips 9 down to 4 and returns 3.
 */
internal fun previousVisibleChapterIndex(
    centerIndex: Int,
    chapterCount: Int,
    hiddenChapterIndices: Set<Int>,
): Int? = ((centerIndex - 1) downTo 0).firstOrNull { index ->
    index < chapterCount && index !in hiddenChapterIndices
}
