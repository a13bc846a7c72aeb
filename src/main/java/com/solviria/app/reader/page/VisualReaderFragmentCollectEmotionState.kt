package com.solviria.app.reader.page

private suspend fun VisualReaderFragment.collectEmotionState() {
    // Suspends for as long as readingProgress emits, holding up code after it.
    viewModel.readingProgress.collect(MoreMenuEmotionStateCollector(this))
}
