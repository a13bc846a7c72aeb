package com.solviria.app.reader.page

/**
 * Collects the navigation event flow into a [ReaderEventCollector].
 */
internal class ReaderEventObserver(private val fragment: VisualReaderFragment) {
    /**
     * Suspends while collecting the navigation event flow.
     */
    suspend fun observe() { fragment.viewModel.getNavigationEvents().collect(ReaderEventCollector(fragment)) }
}
