/*
 * Forwards the playback flow of a session's navigator to the given collector.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll

internal class SessionStateTransform {
    suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        session: MediaService.Session?,
    ) {
        // Without a session or navigator, the collector receives a single null, and the call keeps
        // suspending because a state flow never completes.
        val navigatorState = session?.navigator?.playback ?: MutableStateFlow(null)
        collector.emitAll(navigatorState)
    }
}
