/*
 * Watches avatar playback states. Once playback has started, each Playing state ends the preview
 * and records the selected voice in the recent-voice preference.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.preference.ReaderPreference
import avatar.AvatarState
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger

internal class PlaybackStateCollector(
    private val model: TtsViewModel,
) : FlowCollector<AvatarState> {
    override suspend fun emit(value: AvatarState) {
        onPlaybackStateChanged(value)
    }

    suspend fun onPlaybackStateChanged(state: AvatarState) {
        // States that arrive before playback has started are ignored entirely.
        if (!model.isPlaybackStarted) return
        if (state is AvatarState.Playing) {
            model.setPreviewActive(false)
            Logger.d("TtsViewModel", "start play and voice change ,change recent list")
            val voiceVal = model.selectedVoice.value
            // Only a BaseVoiceItem carries a voiceId, so other kinds of voice are never added to
            // the recent list.
            if (voiceVal is VoiceItem.BaseVoiceItem) {
                val voiceId = voiceVal.voiceId
                ReaderPreference.addVoiceId(voiceId)
            }
        }
    }
}
