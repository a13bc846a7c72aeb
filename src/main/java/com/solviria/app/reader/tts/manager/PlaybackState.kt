package com.solviria.app.reader.tts.manager

/**
 * Reader's TTS state: either stopped, or playing a given media URL.
 */
sealed class PlaybackState {
    object Stopped : PlaybackState()
    data class Playing(val url: String) : PlaybackState()
}
