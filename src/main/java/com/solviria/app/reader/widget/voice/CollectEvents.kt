/*
 * Sends each value of the view model's events flow to OfflineTabCollector, and returns at once if
 * ttsViewModel or events is null.
 */
package com.solviria.app.reader.widget.voice

internal suspend fun VoiceSelectPopupWindow.collectEvents() {
    val model = ttsViewModel ?: return
    model.events?.collect(OfflineTabCollector(this))
}
