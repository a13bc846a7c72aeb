package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.data.model.ui.VoiceItem
import kotlinx.coroutines.flow.FlowCollector

internal class VoiceListCollector(
    private val window: VoiceSelectPopupWindow
) : FlowCollector<List<VoiceItem.CloneVoiceItem>> {
    override suspend fun emit(value: List<VoiceItem.CloneVoiceItem>) {
        window.voiceAdapter.setCloneVoices(value)
        // Redraws the whole list on every emission; no per-item changes are reported.
        window.voiceAdapter.notifyDataSetChanged()
    }
}
