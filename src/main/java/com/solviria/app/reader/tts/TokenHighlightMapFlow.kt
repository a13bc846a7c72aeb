/*
 * Exposes a navigator location flow as a Locator flow; each collect subscribes to source and pipes
 * values through TokenHighlightMapCollector.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.r2.shared.publication.Locator

/**
 * 将导航位置流映射为其 [Locator] 流。
 */
class TokenHighlightMapFlow(
    private val source: Flow<TextAwareMediaNavigator.Location>,
) : Flow<Locator> {
    override suspend fun collect(collector: FlowCollector<Locator>) {
        // Cancellation and exceptions from source propagate straight to the caller.
        source.collect(TokenHighlightMapCollector(collector))
    }
}
