package org.readium.navigator.media.tts

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Language

/**
 * One piece of text to speak, with where it stands in the publication.
 */
data class TtsUtterance(
    val text: String,
    val language: Language?,
    val locator: Locator,
    val contentSlice: TtsUtteranceIterator.ContentSlice?,
    val flush: Boolean,
    private val givenId: String? = null,
    /** The reading order item it is in, when its source knows it. */
    val resourceIndex: Int? = null,
) {
    /** An utterance that a source other than the content iterator made, under its own id. */
    constructor(id: String, text: String, resourceIndex: Int, locator: Locator, language: Language?) :
        this(text, language, locator, null, false, id, resourceIndex)

    /** Stable for a place in the publication, so repeated reads of it give the same id. */
    val id: String get() = givenId ?: requireNotNull(contentSlice).id
}
