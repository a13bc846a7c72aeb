/*
 * Forwards each TtsSelection emitted by the collected flow to the popup window's voice adapter
 * through updateSelection.
 */
package com.solviria.app.reader.widget.voice

import kotlinx.coroutines.flow.FlowCollector
import selection.TtsSelection

internal class AdapterStateCollector(
    private val window: VoiceSelectPopupWindow
) : FlowCollector<TtsSelection> {
    override suspend fun emit(value: TtsSelection) {
        window.voiceAdapter.updateSelection(value)
    }

}
