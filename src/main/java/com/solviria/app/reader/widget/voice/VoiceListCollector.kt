package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.data.model.ui.VoiceItem
import kotlinx.coroutines.flow.FlowCollector

// Fills the adapter with the voice list, or with the clone voices when cloneVoices is set.
internal class VoiceListCollector(
    private val window: VoiceSelectPopupWindow,
    private val cloneVoices: Boolean = false,
) : FlowCollector<List<VoiceItem>> {
    override suspend fun emit(value: List<VoiceItem>) {
        if (cloneVoices) {
            window.voiceAdapter.setCloneVoices(value.filterIsInstance<VoiceItem.CloneVoiceItem>())
        } else {
            window.voiceAdapter.setVoiceItems(value)
        }
        // Redraws the whole list on every emission; no per-item changes are reported.
        window.voiceAdapter.notifyDataSetChanged()
    }
}
