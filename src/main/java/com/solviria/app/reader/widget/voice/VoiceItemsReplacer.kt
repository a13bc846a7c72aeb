/*
 * Stores each emitted list as the adapter's recommend voices, then asks the adapter to refresh its
 * recent header; collectVoiceItems feeds it.
 */
package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.data.model.ui.VoiceItem
import kotlinx.coroutines.flow.FlowCollector

internal class VoiceItemsReplacer(private val host: VoiceSelectPopupWindow) : FlowCollector<List<VoiceItem>> {
    override suspend fun emit(value: List<VoiceItem>) {
        host.voiceAdapter.setRecommendVoices(value)
        host.voiceAdapter.refreshRecentHeader()
    }
}
