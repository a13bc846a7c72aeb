/*
 * Feeds panelState into the adapter; skips collecting when ttsViewModel or panelState is null.
 */
package com.solviria.app.reader.widget.voice

private suspend fun observeAdapterState(window: VoiceSelectPopupWindow) {
    window.ttsViewModel?.panelState?.collect(AdapterStateCollector(window))
}
