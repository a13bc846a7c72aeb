package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Locator

class CurrentUtteranceLocatorCollector(
    private val downstream: FlowCollector<Locator>
) : FlowCollector<org.readium.navigator.media.common.q_2.a_2> {

    /**
     * Emits exactly one locator per upstream value and suspends until downstream accepts it.
     */
    override suspend fun emit(value: org.readium.navigator.media.common.q_2.a_2) {
        downstream.emit(value.b())
    }
}
