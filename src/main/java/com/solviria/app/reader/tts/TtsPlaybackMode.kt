/*
 * Three TTS playback mode constants with no behaviour of their own.
 */
package com.solviria.app.reader.tts

enum class TtsPlaybackMode {
    SYSTEM,
    REMOTE_LEGACY,
    REMOTE_CHUNK
}
