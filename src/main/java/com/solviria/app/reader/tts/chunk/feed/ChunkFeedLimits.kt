package com.solviria.app.reader.tts.chunk.feed

/** How much text one feed batch takes: it ends at a sentence once it reaches its size. */
internal object ChunkFeedLimits {

    // A CJK character counts as a word; elsewhere a run of letters or digits does.
    private val word = Regex("[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}\\p{IsHangul}]|[\\p{L}\\p{N}]+")
    private const val sentenceEnds = ".!?。！？…"
    private const val closers = "\"'”’」』)）"

    fun countWords(text: String): Int = word.findAll(text).count()

    fun endsSentence(text: String): Boolean {
        val last = text.trimEnd().trimEnd { it in closers }.lastOrNull() ?: return false
        return last in sentenceEnds
    }

    fun isLimitReached(
        hasCompleteSentence: Boolean,
        totalChars: Int,
        totalWords: Int,
        maxChars: Int,
        maxWords: Int,
    ): Boolean = hasCompleteSentence && (totalChars >= maxChars || totalWords >= maxWords)
}
