/*
 * Sends each voiceItems list to VoiceItemsReplacer, and returns at once if ttsViewModel or
 * voiceItems is null.
 */
package com.solviria.app.reader.widget.voice

private suspend fun VoiceSelectPopupWindow.collectVoiceItems() {
    val model = ttsViewModel ?: return
    model.voiceItems?.collect(VoiceItemsReplacer(this))
}
