package com.solviria.reader.nativ.navigator

/**
 * The native chapter place of a token spoken inside an utterance: the token locator's own extras,
 * with the utterance's chapter and the token's start and end in the chapter ([start] and [end]
 * are the token's range in the utterance). An utterance without a native place leaves the token's
 * extras as they are.
 */
fun nativeTtsTokenLocationExtras(
    utteranceExtras: Map<String, Any?>,
    tokenExtras: Map<String, Any?>,
    start: Int,
    end: Int,
): Map<String, Any?> {
    val utteranceStart = (utteranceExtras["nativeChapterStartPos"] as? Number)?.toInt() ?: return tokenExtras
    return tokenExtras + utteranceExtras.filterKeys { it.startsWith("native") } + mapOf(
        "nativeChapterStartPos" to utteranceStart + start,
        "nativeChapterEndPos" to utteranceStart + end,
    )
}
