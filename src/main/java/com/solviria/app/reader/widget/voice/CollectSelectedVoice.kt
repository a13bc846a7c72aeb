/*
 * Selects in the adapter the item that getCurrentVoiceItem resolves for each selectedVoice value;
 * null or empty values are skipped and leave the adapter untouched.
 */
package com.solviria.app.reader.widget.voice

private suspend fun VoiceSelectPopupWindow.collectSelectedVoice() {
    val vm = ttsViewModel ?: return
    vm.selectedVoice?.collect {
        if (it != null && it.isNotEmpty()) {
            voiceAdapter.setSelectedVoice(getCurrentVoiceItem(it))
        }
    }
}
