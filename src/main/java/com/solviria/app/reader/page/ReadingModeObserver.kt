package com.solviria.app.reader.page

/**
 * Collects the reading mode flow into a [ReadingModeCollector].
 */
internal class ReadingModeObserver(private val fragment: VisualReaderFragment) {
    /**
     * Suspends while collecting the reading mode flow.
     */
    suspend fun observe() { fragment.viewModel.getReadingMode().collect(ReadingModeCollector(fragment)) }
}
