/*
 * Sends each playbackState value to ProTabCollector, and returns at once if ttsViewModel or
 * playbackState is null.
 */
package com.solviria.app.reader.widget.voice

internal suspend fun VoiceSelectPopupWindow.collectPlaybackState() {
    val model = ttsViewModel ?: return
    model.playbackState?.collect(ProTabCollector(this))
}
