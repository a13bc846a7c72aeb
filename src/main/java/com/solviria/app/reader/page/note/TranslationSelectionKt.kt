/*
 * Finds where a parsed word covers the whole selection in the context sentence, then maps that
 * position into a whitespace-collapsed copy of the sentence.
 */
package com.solviria.app.reader.page.note

internal fun TranslationSelectionContext.findWordIndex(parsedWord: String): Int? {
    if (parsedWord.isEmpty() || selectedTextLength <= 0) return null
    val selectionStart = selectedTextStartInSentence
    val selectionEnd = selectionStart + selectedTextLength
    if (selectionStart < 0 || selectionEnd > sentence.length) return null

    var searchStart = 0
    while (searchStart <= sentence.length - parsedWord.length) {
        val matchStart = sentence.indexOf(parsedWord, searchStart)
        if (matchStart < 0) return null
        val matchEnd = matchStart + parsedWord.length
        // Returns the first occurrence that encloses the selection; e.g. sentence "a cat cat",
        // selection start 6 length 3, word "cat": the match at 2 ends at 5 and is skipped, the
        // match at 6 is returned.
        if (matchStart <= selectionStart && matchEnd >= selectionEnd) {
            return matchStart
        }
        searchStart = matchStart + 1
    }

    return null
}

private fun normalizeWhitespace(text: String, trimEnd: Boolean = true): String {
    return text
        .replace(Regex("[\\r\\n]+"), " ")
        .replace(Regex("\\s+"), " ")
        .trimStart()
        .let { if (trimEnd) it.trimEnd() else it }
}

internal fun TranslationSelectionContext.findMatch(
    parsedWord: String,
): ResolvedTranslationText? {
    val wordIndexInSentence = findWordIndex(parsedWord) ?: return null
    val normalizedSentence = normalizeWhitespace(sentence)
    val prefixBeforeWord = sentence.substring(0, wordIndexInSentence)
    // Trailing whitespace is kept on the prefix so the collapsed separator before the word is
    // counted, aligning the start with the word in the normalized sentence.
    val normalizedStart = normalizeWhitespace(prefixBeforeWord, trimEnd = false).length
    val normalizedEnd = normalizedStart + parsedWord.length
    if (normalizedStart < 0 || normalizedEnd > normalizedSentence.length) return null
    return ResolvedTranslationText(normalizedSentence, normalizedStart)
}
