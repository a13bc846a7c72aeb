/*
 * Wraps a flow of navigator locations as a flow of locators, and each collect call collects the
 * source again through CurrentUtteranceLocatorCollector.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Locator

class CurrentUtteranceLocatorFlow(
    private val source: Flow<org.readium.navigator.media.common.TextAwareMediaNavigator.Location>
) : Flow<Locator> {

    override suspend fun collect(collector: FlowCollector<Locator>) {
        source.collect(CurrentUtteranceLocatorCollector(collector))
    }
}
