/*
 * Builds an utterance source for a publication by passing it a factory that creates a sentence
 * tokenizer for a given, possibly null, language.
 */
package com.solviria.app.reader.tts.chunk

import org.readium.navigator.media.tts.TtsUtteranceSource
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.tokenizer.TextUnit
import tokenizer.SentenceTokenizer
import tokenizer.Tokenizer

object UtteranceSourceFactory {
    fun createUtteranceSource(
        publication: Publication,
        initialLocator: Locator?
    ): TtsUtteranceSource {
        return TtsUtteranceSource(
            publication,
            ::createSentenceTokenizer,
            initialLocator
        )
    }

    /**
     * Creates a new sentence-level tokenizer on each call.
     */
    private fun createSentenceTokenizer(language: Language?): Tokenizer<String, IntRange> =
        SentenceTokenizer(TextUnit.Sentence, language)
}
