/*
 * Handles each reported current locator by saving its progression only when the fragment accepts
 * it as a navigation target, then refreshing page count and seek bar, syncing the fragment and
 * notifying the listen-read sync manager.
 */
package com.solviria.app.reader.page

import logging.Logger
import org.readium.r2.shared.publication.Locator

/** Persists and reflects the current locator. */
internal class CurrentLocatorHandler(
    private val fragment: VisualReaderFragment,
) : suspend (Locator) -> Unit {
    /** Persists the current locator and refreshes related navigation UI. */
    override suspend fun invoke(locator: Locator) {
        if (fragment.canNavigateTo(locator)) {
            fragment.viewModel.saveProgression(locator)
        } else {
            Logger.warn("VisualReaderFragment", "忽略当前不可持久化的阅读进度")
        }
        // A page index of zero or below triggers a page-count load, and a loaded count of zero
        // leaves the catalogue and menu maximum untouched.
        if (fragment.getPageIndex() <= 0) {
            val publicationPageCount = fragment.loadPageCount()
            if (publicationPageCount > 0) { fragment.setCatalogueIndex(publicationPageCount); fragment.binding.ttsBottomMenu.setMaxPageSize(publicationPageCount) }
        }
        fragment.binding.ttsBottomMenu.setSeekBarProgress(fragment.pageIndexOf(locator, fragment.getPageIndex()))
        fragment.syncLocator(locator)
        Logger.debug("VisualReaderFragment", "receive currentLocator locator=${locator.toJSON()}")
        fragment.viewModel.getListenReadSyncManager().onLocatorChanged()
    }
}
