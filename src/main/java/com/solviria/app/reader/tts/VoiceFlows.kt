/*
 * Derives voice-related flows: clone voice items, and whether voice selection is allowed under
 * emotion enhancement.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.feature.valnetro.api.model.CloneVoice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import emotion.EmotionEnhancementState

/**
 * Drops the pair's first element and wraps every CloneVoice as a CloneVoiceItem, emitting one new
 * list per upstream value.
 */
internal fun Flow<Pair<String, List<CloneVoice>>>.cloneVoiceItemsFlow() =
    map { (_, cloneVoices) ->
        cloneVoices.map { VoiceItem.CloneVoiceItem(it) }
    }

internal fun TtsViewModel.canSelectVoiceFlow(
    emotionEnhancementState: Flow<EmotionEnhancementState>,
) = emotionEnhancementState.map { isEmotionEnhancementEnabled(it) }
