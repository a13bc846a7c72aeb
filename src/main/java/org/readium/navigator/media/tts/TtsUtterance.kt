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
    val contentSlice: TtsUtteranceIterator.ContentSlice,
    val flush: Boolean,
) {
    /** Stable for a place in the publication, so repeated reads of it give the same id. */
    val id: String get() = contentSlice.id
}
