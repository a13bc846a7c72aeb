package com.solviria.app.reader.page

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

private suspend fun VisualReaderFragment.toggleBookmarkFromMenu() {
    // The note context is captured before the toggle suspends.
    onBookmarkActionResult(
        result = viewModel.toggleCurrentBookmark(createNoteContext())
    )
}

/** The more menu's bookmark entry: the current page's bookmark is added or removed. */
internal fun VisualReaderFragment.launchMoreMenuCoroutine() {
    lifecycleScope.launch { toggleBookmarkFromMenu() }
}
