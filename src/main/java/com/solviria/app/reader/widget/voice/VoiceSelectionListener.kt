package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.data.model.ui.VoiceItem
import kotlinx.coroutines.flow.StateFlow

/** Whether a voice or plan preview is playing, and how far, for the avatars of the voice lists. */
interface VoiceSelectionListener {
    fun getPlayState(voiceItem: VoiceItem): StateFlow<Boolean>
    fun getProgress(voiceItem: VoiceItem): StateFlow<Float>
    fun getMultiRolePlanPlayState(planId: String): StateFlow<Boolean>
    fun getMultiRolePlanProgress(planId: String): StateFlow<Float>

    // The names the lists read them by.
    fun playingState(voiceItem: VoiceItem): StateFlow<Boolean> = getPlayState(voiceItem)
    fun progressState(voiceItem: VoiceItem): StateFlow<Float> = getProgress(voiceItem)
    fun playingFlow(voiceItem: VoiceItem): StateFlow<Boolean> = getPlayState(voiceItem)
    fun progressFlow(voiceItem: VoiceItem): StateFlow<Float> = getProgress(voiceItem)
    fun observePlaying(planId: String): StateFlow<Boolean> = getMultiRolePlanPlayState(planId)
    fun observeProgress(planId: String): StateFlow<Float> = getMultiRolePlanProgress(planId)
}
