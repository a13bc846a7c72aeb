/*
 * Plays URL audio previews through an AudioPreviewManager and relays its callbacks to one optional
 * PlaybackListener. The manager is built once with notifyProgress and notifyError as its state and
 * error callbacks, while playUrl installs the completion callback before each play; stop and
 * release forward to two different manager stop calls.
 */
package com.solviria.app.reader.tts.preview

import android.content.Context
import com.solviria.app.reader.tts.manager.AudioPreviewManager
import kotlinx.coroutines.CoroutineScope
import logging.Logger

class UrlPreviewPlaybackController(
    context: Context,
    coroutineScope: CoroutineScope
) {
    /**
     * Nullable, so every relay is skipped while no listener is set; replacing it only redirects
     * later callbacks.
     */
    private var listener: PlaybackListener? = null

    private val previewManager = AudioPreviewManager(
        context = context,
        scope = coroutineScope,
        2.0f,
        onStateChange = ::notifyProgress,
        onPlaybackError = ::notifyError
    )

    fun setListener(listener: PlaybackListener?) {
        this.listener = listener
        Logger.debug(TAG, "setListener listener=${listener != null}")
    }

    fun playUrl(request: PreviewRequest): Boolean {
        // Any request that is not a UrlPreviewRequest returns false without touching the manager.
        val urlRequest = request as? PreviewRequest.UrlPreviewRequest ?: return false
        previewManager.setOnFinished { notifyCompleted() }
        Logger.debug(TAG, "play url preview url=${urlRequest.url}")
        previewManager.playPreview(urlRequest.url)
        return true
    }

    fun stop() {
        Logger.debug(TAG, "stop url preview")
        previewManager.stopPlayback()
    }

    fun release() {
        Logger.debug(TAG, "release url preview controller")
        previewManager.stopPreview()
    }

    private fun notifyProgress(isBuffering: Boolean, progress: Float) {
        listener?.onProgress(isBuffering, progress)
        // onStarted is sent on each buffering update, after onProgress, so a listener may get it
        // more than once per preview.
        if (isBuffering) {
            listener?.onStarted()
        }
    }

    private fun notifyError(message: String) {
        Logger.error(TAG, "url preview playback error: $message")
        listener?.onError(message)
    }

    private fun notifyCompleted() {
        Logger.debug(TAG, "url preview playback completed")
        listener?.onCompleted()
    }

    companion object {
        private const val TAG = "UrlPreviewPlaybackCtrl"
    }
}
