package com.solviria.app.reader.tts

import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.feature.valnetro.api.model.CloneVoice

/**
 * Ids from both lists are merged into one set, so an id in both is removed once.
 */
internal suspend fun Pair<List<CloneVoice>, List<CloneVoice>>.removeUnusedCloneVoices() {
    val currentIds =
        first.map { it.ttsId }.toSet() + second.map { it.ttsId }.toSet()
    // Preferences are cleared one voice at a time, in sequence.
    currentIds.forEach { id ->
        ReaderPreference.removeVoiceId(id)
    }
}
