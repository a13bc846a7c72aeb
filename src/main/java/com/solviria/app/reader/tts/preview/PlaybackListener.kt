package com.solviria.app.reader.tts.preview

/**
 * Hears a voice preview start, progress, end or fail. Callers name some events differently; those
 * names lead to the same callbacks.
 */
interface PlaybackListener {
    fun onStart() {}

    fun onPlaybackStateChanged(isPlaying: Boolean, progress: Float) {}

    fun onPlaybackCompleted() {}

    fun onPlaybackError(message: String) {}

    fun onStarted() = onStart()

    fun onProgress(isPlaying: Boolean, progress: Float) = onPlaybackStateChanged(isPlaying, progress)

    fun onComplete() = onPlaybackCompleted()

    fun onCompleted() = onComplete()

    fun onError(message: String) = onPlaybackError(message)
}
