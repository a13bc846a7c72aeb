package tokenizer

import java.text.BreakIterator
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.tokenizer.TextUnit

/**
 * Splits a text into the ranges of its [unit]s (by the language's break rules), trimmed of
 * surrounding blanks; blank units are dropped.
 */
class SentenceTokenizer(
    private val unit: TextUnit,
    private val language: Language?,
) : Tokenizer<String, IntRange> {

    override fun tokenize(data: String): List<IntRange> {
        if (unit == TextUnit.Paragraph) return split(data, Regex("\n+"))
        val locale = language?.locale ?: java.util.Locale.ROOT
        val iterator = when (unit) {
            TextUnit.Character -> BreakIterator.getCharacterInstance(locale)
            TextUnit.Word -> BreakIterator.getWordInstance(locale)
            else -> BreakIterator.getSentenceInstance(locale)
        }
        iterator.setText(data)
        val ranges = mutableListOf<IntRange>()
        var start = iterator.first()
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            trim(data, start, end)?.let { ranges += it }
            start = end
            end = iterator.next()
        }
        return ranges
    }

    private fun split(data: String, separator: Regex): List<IntRange> {
        val ranges = mutableListOf<IntRange>()
        var start = 0
        separator.findAll(data).forEach { match ->
            trim(data, start, match.range.first)?.let { ranges += it }
            start = match.range.last + 1
        }
        trim(data, start, data.length)?.let { ranges += it }
        return ranges
    }

    private fun trim(data: String, start: Int, end: Int): IntRange? {
        var s = start
        var e = end
        while (s < e && data[s].isWhitespace()) s++
        while (e > s && data[e - 1].isWhitespace()) e--
        return if (s < e) s until e else null
    }
}
