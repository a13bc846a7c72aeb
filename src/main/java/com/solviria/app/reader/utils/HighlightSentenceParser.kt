package com.solviria.app.reader.utils

/** Finds the sentence that holds a highlighted stretch of text, from the text around it. */
object HighlightSentenceParser {

    private val TERMINATORS = charArrayOf('.', '!', '?', '。', '！', '？', '\n')

    /**
     * [sentence] runs from the last terminator before the highlight to the first one after it;
     * [highlightIndex] is where [highlightText] starts in it. [isMatched] is false when the
     * highlight itself crosses a sentence end, so no single sentence holds it.
     */
    data class HighlightSentenceResult(
        val sentence: String,
        val highlightText: String,
        val highlightIndex: Int,
        val isMatched: Boolean
    )

    /** Null for a blank highlight. */
    fun parse(before: String, highlight: String, after: String): HighlightSentenceResult? {
        if (highlight.isBlank()) return null
        val head = before.substring(before.lastIndexOfAny(TERMINATORS) + 1).trimStart()
        val end = after.indexOfAny(TERMINATORS)
        val tail = if (highlight.trimEnd().last() in TERMINATORS) "" else if (end < 0) after else after.substring(0, end + 1)
        val inner = highlight.trimEnd().dropLast(1)
        return HighlightSentenceResult(
            sentence = (head + highlight + tail).trimEnd(),
            highlightText = highlight,
            highlightIndex = head.length,
            isMatched = inner.indexOfAny(TERMINATORS) < 0
        )
    }
}
