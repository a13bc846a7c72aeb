/*
 * Forwards the host's recent-voices flow for a list of voices into the calling collector.
 */
package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.data.model.ui.VoiceItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<List<VoiceItem>>.emitRecentVoices(host: VoiceSelectPopupWindow, voices: List<VoiceItem>) {
    // The parameter is non-null, so this only tests for emptiness; an empty list emits one empty
    // list and never calls getRecentVoicesFlow.
    val inner = if (voices.isNullOrEmpty()) flowOf(emptyList()) else host.getRecentVoicesFlow(voices)
    emitAll(inner)
}
