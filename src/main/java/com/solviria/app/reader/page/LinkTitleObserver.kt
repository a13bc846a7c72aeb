package com.solviria.app.reader.page

/**
 * Collects the link flow into a [LinkTitleCollector].
 */
internal class LinkTitleObserver(private val fragment: VisualReaderFragment) {
    /**
     * Suspends while collecting the link flow.
     */
    suspend fun observe() { fragment.viewModel.getLinkFlow().collect(LinkTitleCollector(fragment)) }
}
