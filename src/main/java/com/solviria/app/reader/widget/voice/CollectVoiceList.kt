/*
 * Sends each voiceList value to VoiceListCollector, and returns at once if ttsViewModel or
 * voiceList is null.
 */
package com.solviria.app.reader.widget.voice

private suspend fun VoiceSelectPopupWindow.collectVoiceList() {
    val vm = ttsViewModel ?: return
    vm.voiceList?.collect(VoiceListCollector(this))
}
