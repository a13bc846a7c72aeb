/*
 * Sets the start chapter on the controller, marks every skipped index hidden, and records zero
 * pages for each one.
 */
package com.solviria.reader.nativ.navigator

import app.readbook.ReadBookController

internal fun applyInitialChapterSkips(
    initialChapterIndex: Int,
    fragment: NativeNavigatorFragment,
    skippedChapterIndices: List<Int>
) {
    ReadBookController.durChapterIndex = initialChapterIndex
    fragment.hiddenEmptyChapterIndices = skippedChapterIndices.toSet()
    skippedChapterIndices.forEach { fragment.recordChapterPages(it, 0) }
}
