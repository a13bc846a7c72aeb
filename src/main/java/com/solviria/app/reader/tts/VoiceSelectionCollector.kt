/*
 * On each change of the voice and selection pair, works out the language and chunk size for the
 * publication. It then pushes them into the remote TTS engine and the text tokenizer.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.tts.remotetts.RemoteTtsEngine
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger
import org.readium.r2.shared.publication.services.content.TextContentTokenizer
import selection.TtsSelection

internal class VoiceSelectionCollector(
    private val model: TtsViewModel,
) : FlowCollector<Pair<VoiceItem?, TtsSelection>> {
    override suspend fun emit(value: Pair<VoiceItem?, TtsSelection>) {
        onSelectionChanged(value)
    }

    suspend fun onSelectionChanged(selection: Pair<VoiceItem?, TtsSelection>) {
        val (voice, sel) = selection
        // The language depends only on the publication and the voice, and the selection half of
        // the pair is used only in the log.
        val newLanguage = TtsLanguageResolver.getSupportedLanguage(model.publication, voice)
        val playbackMode: TtsPlaybackMode = model.currentPlaybackMode
        // The chunk size also depends on the current playback mode and may be null, and a null is
        // passed to the tokenizer unchanged.
        val chunkSize: Int? = TtsLanguageResolver.getChunkSize(model.publication, voice, playbackMode)
        Logger.d(
            "TtsViewModel",
            "selection.collect: lang=$newLanguage, playbackMode=$playbackMode, maxSentenceLength=$chunkSize, voice=$voice, selection=$sel"
        )
        RemoteTtsEngine.updateLanguage(newLanguage)
        TextContentTokenizer.setMaxSentenceLength(chunkSize)
    }
}
