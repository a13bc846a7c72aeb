/*
 * Follows positions from the TTS position flow. Each locator is logged and then handed to the
 * fragment's navigateTo, but only when the visual navigator reports it can auto-navigate there.
 * Otherwise the event is logged and dropped.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector
import logging.Logger
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.shared.publication.Locator

internal class ChunkNavigationCollector(private val fragment: VisualReaderFragment) : FlowCollector<Locator> {
    override suspend fun emit(value: Locator) {
        handleChunkNavigation(value)
    }

    private suspend fun handleChunkNavigation(locator: Locator) {
        Logger.log("VisualReaderFragment", "chunk navigation event: ${locator.toJSON()}")
        // The cast throws if the fragment's navigator is not a VisualNavigator.
        if ((fragment.navigator as VisualNavigator).canAutoNavigateTo(locator)) {
            fragment.navigateTo(locator, true, false)
        } else {
            Logger.log("VisualReaderFragment", "chunk navigation blocked by navigator: ${locator.toJSON()}")
        }
    }
}
