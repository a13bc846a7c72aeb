package com.solviria.app.reader.page

private suspend fun VisualReaderFragment.collectEmotionState() {
    // Suspends for as long as readingProgress emits, holding up code after it.
    viewModel.readingProgress.collect(MoreMenuEmotionStateCollector(this))
}

/** While the more menu is open its expressive-reading row follows the book's state. */
internal suspend fun observeMoreMenuEvents(fragment: VisualReaderFragment) = fragment.collectEmotionState()
