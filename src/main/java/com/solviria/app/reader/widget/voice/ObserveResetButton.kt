/*
 * Collects voiceSettingsState into the reset icon; skips when ttsViewModel or the flow is null.
 */
package com.solviria.app.reader.widget.voice

private suspend fun observeResetButton(window: VoiceSelectPopupWindow) {
    window.ttsViewModel?.voiceSettingsState?.collect(ResetButtonCollector(window))
}
