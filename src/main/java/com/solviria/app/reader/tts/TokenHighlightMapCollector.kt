/*
 * Adapts a Locator collector to receive navigator locations, forwarding each location as a single
 * locator.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.FlowCollector
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.r2.shared.publication.Locator

class TokenHighlightMapCollector(
    private val collector: FlowCollector<Locator>
) : FlowCollector<TextAwareMediaNavigator.Location> {
    override suspend fun emit(value: TextAwareMediaNavigator.Location) {
        // Prefers the token locator; when the navigator gives none, the whole utterance locator is
        // emitted instead.
        collector.emit(value.tokenLocator ?: value.utteranceLocator)
    }
}
