/*
 * Collects cloneVoices with cloneVoices = true, so the adapter receives only CloneVoiceItem
 * entries.
 */
package com.solviria.app.reader.widget.voice

private suspend fun observeVoiceList(window: VoiceSelectPopupWindow) {
    window.ttsViewModel?.cloneVoices?.collect(VoiceListCollector(window, cloneVoices = true))
}
