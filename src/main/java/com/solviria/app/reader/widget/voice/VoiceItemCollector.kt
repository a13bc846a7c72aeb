/*
 * Marks each emitted VoiceItem as the current voice in the popup window's adapter through
 * setCurrentVoice.
 */
package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.data.model.ui.VoiceItem
import kotlinx.coroutines.flow.FlowCollector

internal class VoiceItemCollector(
    private val window: VoiceSelectPopupWindow
) : FlowCollector<VoiceItem> {
    override suspend fun emit(value: VoiceItem) {
        window.voiceAdapter.setCurrentVoice(value)
    }
}
