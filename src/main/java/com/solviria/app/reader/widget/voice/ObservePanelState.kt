/*
 * Collects multiRolePanelState; nothing is collected when ttsViewModel or that flow is null.
 */
package com.solviria.app.reader.widget.voice

private suspend fun observePanelState(window: VoiceSelectPopupWindow) {
    window.ttsViewModel?.multiRolePanelState?.collect(PanelStateCollector(window))
}
