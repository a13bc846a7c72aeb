/*
 * Moves the reader to a bookmarked position without animation.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.model.bookmark.Bookmark2
import com.solviria.app.reader.page.bean.JumpTriggerSource

private suspend fun VisualReaderFragment.jumpToBookmark(record: Bookmark2) {
    // A bookmark with no locator stops here, before jump-back mode is set up, so nothing changes.
    val locator = viewModel.createLocatorForBookmark(record) ?: return
    // Jump-back mode is prepared, tagged as bookmark-triggered, before the page moves.
    viewModel.prepareJumpBackMode(JumpTriggerSource.BOOKMARK)
    goToLocator(locator, animated = false)
}

/** A bookmark picked in the catalogue: the page goes there. */
internal suspend fun VisualReaderFragment.onBookmarkClick(bookmark: Bookmark2) = jumpToBookmark(bookmark)
