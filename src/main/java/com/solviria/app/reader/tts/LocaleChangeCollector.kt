/*
 * Reacts to each emitted locale by updating the TTS and playback state on the shared TtsViewModel,
 * then asking the model to reapply its locale.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.FlowCollector
import java.util.Locale

internal class LocaleChangeCollector(
    private val model: TtsViewModel,
) : FlowCollector<Locale?> {
    override suspend fun emit(value: Locale?) {
        onLocaleChanged(value)
    }

    fun onLocaleChanged(locale: Locale?) {
        // A null locale sets hasLocale to false, and both playback state holders are reset to not
        // speaking.
        model.ttsStateFlow.value = model.ttsStateFlow.value.copy(hasLocale = locale != null)
        model.playbackStateOf.value = model.playbackStateOf.value.copy(isSpeaking = false)
        model.playbackStateFlow.value = model.playbackStateFlow.value.copy(isSpeaking = false)
        model.reapplyLocale()
    }
}
