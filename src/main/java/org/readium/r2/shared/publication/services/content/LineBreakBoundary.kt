package org.readium.r2.shared.publication.services.content

import org.readium.navigator.media.tts.TtsUtteranceIterator

/**
 * Whether the text of [slice]'s element breaks the line right after the slice: at the element's
 * end, or before a line break (spaces between do not count).
 */
fun hasLineBreakBoundaryAfter(slice: TtsUtteranceIterator.ContentSlice?): Boolean {
    val text = (slice?.element as? Content.TextualElement)?.text ?: return false
    val rest = text.substring((slice.range.last + 1).coerceAtMost(text.length))
    val next = rest.firstOrNull { it != ' ' && it != '\t' } ?: return true
    return next == '\n' || next == '\r'
}
