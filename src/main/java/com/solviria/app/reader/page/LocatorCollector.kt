package com.solviria.app.reader.page

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger
import org.readium.r2.shared.publication.Locator

/**
 * Collects flow values for locator.
 */
internal class LocatorCollector(
    private val fragment: VisualReaderFragment,
    private val scope: CoroutineScope,
) : FlowCollector<Locator> {
    override suspend fun emit(value: Locator) { onLocatorReceived(value) }

    /**
 * Runs on receive locator: stores the first fully visible sentence locator, then cancels the scope.
 */
private suspend fun onLocatorReceived(locator: Locator) {
        Logger.debug("VisualReaderFragment", "receive second locator")
        // The emitted locator is not used; the stored value comes from the fragment's first fully
        // visible sentence.
        fragment.firstVisibleFullySentenceLocator()?.let { fragment.viewModel.setLocator(it) }
        // Cancelling the supplied scope stops its work, so this runs only once when collection
        // happens in that scope.
        scope.cancel()
    }
}
