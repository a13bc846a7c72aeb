/*
 * Switches the selected voice and restarts playback. A non-local voice with a non-blank preview
 * URL first plays that preview, with the avatar set to Preview, while a local voice stops any URL
 * preview instead. The reader is then reloaded, and the shared CompletableDeferred is completed in
 * a finally block, so anything waiting on it is released even if the reload throws. When no
 * preview started, the completion flow runs here directly.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.tts.preview.PreviewRequest
import avatar.AvatarState
import kotlinx.coroutines.CompletableDeferred
import logging.Logger

internal suspend fun TtsViewModel.restartSelectedVoice(
    voice: VoiceItem.BaseVoiceItem,
    autoPlay: Boolean,
) {
    Logger.d("TtsViewModel", "restart:autoPlay:$autoPlay")
    val completion = CompletableDeferred<Unit>()
    val isPreviewPlaying = if (voice !is VoiceItem.LocalVoiceItem) {
        voice.remotePreviewUrl?.takeIf { it.isNotBlank() }?.let { previewUrl ->
            chunkPlaybackState.value = AvatarState.Preview
            Logger.d("TtsViewModel", "_ttsPlayStateChange when preview voice:${chunkPlaybackState.value}")
            val previewModel = createPreviewModel(
                autoPlay = autoPlay,
                completion = completion
            )
            urlPreviewController.setListener(previewModel)
            urlPreviewController.playUrl(PreviewRequest.UrlPreviewRequest(previewUrl))
        } ?: false
    } else {
        urlPreviewController.stop()
        false
    }
    try {
        reloadForVoiceSwitch(
            autoPlay = autoPlay,
        )
        val currentSession = mediaService.session.value?.navigator
        Logger.d("TtsViewModel", "restart session end with navigator initialized=$currentSession")
    } finally {
        if (!completion.isCompleted) {
            completion.complete(Unit)
        }
    }
    // This branch also runs for a non-local voice with a null or blank preview URL, because that
    // case yields false.
    if (!isPreviewPlaying) {
        Logger.d("TtsViewModel", "setSelectedVoice preview not started, directly run completion flow")
        runCompletionFlow(
            autoPlay = autoPlay,
            completion = completion,
            prepareForProgress = {
                updatePlayState()
            },
        )
    }
}

/**
 * Sets Playing when a navigator exists and Idle otherwise; used as the prepareForProgress step of
 * the completion flow.
 */
private fun TtsViewModel.updatePlayState() {
    chunkPlaybackState.value = if (getCurrentNavigator() != null) {
        AvatarState.Playing
    } else {
        AvatarState.Idle
    }
    Logger.d("TtsViewModel", "_ttsPlayStateChange when selected voice:${chunkPlaybackState.value}")
}
