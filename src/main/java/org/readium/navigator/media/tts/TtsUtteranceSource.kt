package org.readium.navigator.media.tts

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import tokenizer.Tokenizer

/**
 * Provides the utterances of the given [publication], keeping track of the current one.
 */
class TtsUtteranceSource(
    private val iterator: TtsUtteranceIterator,
) {

    constructor(
        publication: Publication,
        tokenizerFactory: (Language?) -> Tokenizer<String, IntRange>,
        initialLocator: Locator?,
    ) : this(TtsUtteranceIterator(publication, tokenizerFactory, initialLocator))

    private var currentUtterance: TtsUtterance? = null

    private fun toUtterance(tokenizedUtterance: TtsUtteranceIterator.TokenizedUtterance): TtsUtterance =
        TtsUtterance(
            text = tokenizedUtterance.text,
            language = tokenizedUtterance.language,
            locator = tokenizedUtterance.locator,
            contentSlice = tokenizedUtterance.contentSlice,
            flush = tokenizedUtterance.flush,
            givenId = tokenizedUtterance.id,
            resourceIndex = tokenizedUtterance.resourceIndex,
        )

    /**
     * Returns the current utterance if there is one, otherwise looks for the next.
     */
    suspend fun currentOrNext(): TtsUtterance? =
        currentUtterance ?: iterator.next()?.let {
            // Caching means repeated calls return the same utterance until next, previous, open or
            // seek moves on.
            toUtterance(it).also {
                currentUtterance = it
            }
        }

    /**
     * Moves forward to the next utterance and returns it.
     */
    suspend fun next(): TtsUtterance? =
        iterator.next()
            ?.let { toUtterance(it) }
            .also { currentUtterance = it }

    /**
     * Clearing the cache forces currentOrNext to read from the reopened iterator.
     */
    suspend fun open() {
        iterator.open()
        currentUtterance = null
    }

    /**
     * Moves backward to the previous utterance and returns it.
     */
    suspend fun previous(): TtsUtterance? =
        iterator.previous()
            ?.let { toUtterance(it) }
            .also { currentUtterance = it }

    /**
     * Reads the publication content and returns the next utterances, after the current one.
     *
     * @param limit the maximum number of utterances to return.
     * @param maxTextLength reading stops once the total text length of the returned utterances reaches it.
     */
    suspend fun readForward(
        limit: Int,
        maxTextLength: Int
    ): List<TtsUtterance> {
        val result = mutableListOf<TtsUtterance>()
        var length = 0

        // Non-positive bounds return nothing and leave the iterator and current utterance
        // untouched.
        if (limit <= 0 || maxTextLength <= 0) {
            return emptyList()
        }

        var utterance = iterator.next()

        while (utterance != null) {
            val ttsUtterance = toUtterance(utterance)
            // Every returned utterance becomes current, so after the call it is the last one in
            // the result.
            currentUtterance = ttsUtterance
            result.add(ttsUtterance)
            length += ttsUtterance.text.length

            // The check runs after adding, so the utterance that crosses the budget is kept: with
            // maxTextLength 100 and texts of 60 and 50, both come back (110 chars).
            if (length >= maxTextLength) {
                break
            }

            if (result.size >= limit) {
                break
            }

            // An exhausted iterator ends the loop early; current utterance then stays on the last
            // one read.
            utterance = iterator.next()
        }

        return result
    }

    /**
     * Reset after seeking, otherwise currentOrNext would return the utterance from before the
     * jump.
     */
    suspend fun seek(locator: Locator) {
        iterator.seek(locator)
        currentUtterance = null
    }
}
