/*
 * Combines a voice and a TTS selection into one pair with the voice first, so the two can be
 * handled as a single value.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import selection.TtsSelection

internal class VoiceSelectionPairer {
    suspend operator fun invoke(
        voice: VoiceItem,
        selectedVoice: TtsSelection,
    ): Pair<VoiceItem, TtsSelection> = voice to selectedVoice
}
