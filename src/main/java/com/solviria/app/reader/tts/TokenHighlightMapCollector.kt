package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.FlowCollector
import org.readium.navigator.media.common.q_2
import org.readium.r2.shared.publication.Locator

class TokenHighlightMapCollector(
    private val collector: FlowCollector<Locator>
) : FlowCollector<q_2.a_2> {
    /**
     * Emits one Locator per source value, in source order, with no filtering.
     */
    override suspend fun emit(value: q_2.a_2) {
        collector.emit(value.a())
    }
}
