package com.solviria.reader.nativ.navigator

import org.readium.r2.shared.publication.Locator

/** The sentence around a chapter position, its bounds in the chapter and its locator. */
data class NativeSentenceContext(
    val sentence: String,
    val sentenceStartInChapter: Int,
    val sentenceEndExclusiveInChapter: Int,
    val selectedTextStartInSentence: Int,
    val locator: Locator,
)

/** The sentence text and its bounds, before a locator is built for it. */
internal data class SentenceTextContext(
    val sentence: String,
    val sentenceStartInChapter: Int,
    val sentenceEndExclusiveInChapter: Int,
    val selectedTextStartInSentence: Int,
)

/**
 * The sentence of [content] in the inclusive [sentenceRange], with leading and trailing whitespace
 * left out; null for a blank sentence. The selection start is clamped into the sentence.
 */
internal fun resolveSentenceTextContext(
    content: String,
    sentenceRange: IntRange,
    chapterPosition: Int,
    @Suppress("UNUSED_PARAMETER") selectionLength: Int,
): SentenceTextContext? {
    var start = sentenceRange.first
    var end = sentenceRange.last + 1
    while (start < end && content[start].isWhitespace()) start++
    while (end > start && content[end - 1].isWhitespace()) end--
    if (start >= end) return null
    return SentenceTextContext(
        sentence = content.substring(start, end),
        sentenceStartInChapter = start,
        sentenceEndExclusiveInChapter = end,
        selectedTextStartInSentence = (chapterPosition - start).coerceIn(0, end - start - 1),
    )
}
