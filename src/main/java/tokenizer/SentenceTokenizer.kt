/*
 * Splits text into character, word, sentence or paragraph ranges. Paragraphs are cut at newlines,
 * and the other units at the boundaries of a locale-aware BreakIterator. In both cases split turns
 * the boundaries into trimmed, non-blank inclusive ranges, and sentences longer than
 * maxSentenceLength are broken further by cut.
 */
package tokenizer

import java.text.BreakIterator
import java.util.Locale
import org.readium.r2.shared.publication.services.content.TextContentTokenizer
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.tokenizer.TextUnit

/**
 * Cuts text into [unit] ranges with the platform break iterator; each range is inclusive and
 * trimmed of surrounding whitespace, blank ranges are dropped.
 */
class SentenceTokenizer(
    private val unit: TextUnit,
    language: Language?,
) : Tokenizer<String, IntRange> {

    /**
     * Falls back to the root locale when no language is given.
     */
    private val locale: Locale = language?.locale ?: Locale.ROOT

    override fun tokenize(data: String): List<IntRange> {
        if (unit == TextUnit.Paragraph) return split(data, paragraphBreaks(data))
        val iterator = when (unit) {
            TextUnit.Character -> BreakIterator.getCharacterInstance(locale)
            TextUnit.Word -> BreakIterator.getWordInstance(locale)
            else -> BreakIterator.getSentenceInstance(locale)
        }
        iterator.setText(data)
        val bounds = mutableListOf(iterator.first())
        while (true) {
            val next = iterator.next()
            if (next == BreakIterator.DONE) break
            bounds += next
        }
        val ranges = split(data, bounds)
        val max = TextContentTokenizer.maxSentenceLength
        return if (unit == TextUnit.Sentence && max != null) ranges.flatMap { cut(data, it, max) } else ranges
    }

    /** [range] in pieces of at most [max] characters, each ending after a space or a pause mark where one falls. */
    private fun cut(data: String, range: IntRange, max: Int): List<IntRange> {
        val pieces = mutableListOf<IntRange>()
        var start = range.first
        while (range.last + 1 - start > max) {
            val limit = start + max
            // Looks back from the limit for the last whitespace or pause mark. Example: "ab,
            // cdefghijk" with max 10 ends the first piece after the space at index 3, and that
            // piece trims to 0..2; with no such mark it ends at the limit.
            val pause = (limit - 1 downTo start + 1).firstOrNull { data[it - 1].isWhitespace() || data[it - 1] in PAUSES } ?: limit
            pieces += split(data, listOf(start, pause))
            start = pause
        }
        return pieces + split(data, listOf(start, range.last + 1))
    }

    /**
     * Example: "a\nb" gives bounds 0, 2, 3, so split returns 0..0 and 2..2.
     */
    private fun paragraphBreaks(data: String): List<Int> =
        listOf(0) + data.indices.filter { data[it] == '\n' }.map { it + 1 } + data.length

    /**
     * Each pair of neighbouring bounds is trimmed of whitespace at both ends and dropped when
     * nothing is left.
     */
    private fun split(data: String, bounds: List<Int>): List<IntRange> =
        bounds.zipWithNext().mapNotNull { (start, end) ->
            var s = start
            var e = end
            while (s < e && data[s].isWhitespace()) s++
            while (e > s && data[e - 1].isWhitespace()) e--
            if (s < e) s until e else null
        }

    private companion object {
        const val PAUSES = ",;:，、；：。！？!?"
    }
}
