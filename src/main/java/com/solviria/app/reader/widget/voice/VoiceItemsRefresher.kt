/*
 * Stores each emitted list as the adapter's recent voices, then asks the adapter to refresh its
 * recommend header.
 */
package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.data.model.ui.VoiceItem
import kotlinx.coroutines.flow.FlowCollector

private class VoiceItemsRefresher(private val host: VoiceSelectPopupWindow) : FlowCollector<List<VoiceItem>> {
    override suspend fun emit(value: List<VoiceItem>) {
        host.voiceAdapter.setRecentVoices(value)
        host.voiceAdapter.refreshRecommendHeader()
    }
}
