/*
 * Adapts a collector of navigator locations into one of locators, passing each location's
 * utterance locator downstream in arrival order.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Locator

class CurrentUtteranceLocatorCollector(
    private val downstream: FlowCollector<Locator>
) : FlowCollector<org.readium.navigator.media.common.TextAwareMediaNavigator.Location> {

    override suspend fun emit(value: org.readium.navigator.media.common.TextAwareMediaNavigator.Location) {
        downstream.emit(value.utteranceLocator)
    }
}
