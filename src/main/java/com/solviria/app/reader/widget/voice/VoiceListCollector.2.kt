package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.data.model.ui.VoiceItem
import kotlinx.coroutines.flow.FlowCollector

internal class VoiceListCollector(private val host: VoiceSelectPopupWindow) : FlowCollector<List<VoiceItem>> {
    override suspend fun emit(value: List<VoiceItem>) {
        host.voiceAdapter.setVoiceItems(value)
        // Redraws every row, because the whole list was just replaced.
        host.voiceAdapter.notifyDataSetChanged()
    }
}
