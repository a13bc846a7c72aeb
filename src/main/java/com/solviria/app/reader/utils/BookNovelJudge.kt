/*
 * Decides whether a TXT publication reads like a novel by sampling text from a chapter start and
 * measuring how much of it sits inside quotation marks. judgeFromChapterStart walks the
 * publication's content iterator from the given locator. It stops at a chapter change or once
 * about 3000 characters are gathered, and falls back to LocatorTextProvider when nothing was
 * collected. It then passes the sample to countQuotedChars, and a ratio of quoted to all non-blank
 * characters of 0.1 or more marks the text as a novel.
 */
package com.solviria.app.reader.utils

import logging.Logger
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.publication.services.content.content
import org.readium.r2.shared.publication.txt.chapterIndex
import textprovider.LocatorTextProvider

/**
 * TXT 是否为小说 的判断逻辑
 */
object BookNovelJudge {

    /**
     * quoteRatio is quoted non-blank characters divided by sampledCharCount, and isNovel is true
     * when that ratio is at least 0.1.
     */
    data class JudgeResult(
        val isNovel: Boolean,
        val quoteRatio: Double,
        val sampledCharCount: Int
    )

    /**
     * closing is the character that will end this quote, and startIndex is where the opening mark
     * sits, used as the key into quotedAtOpen.
     */
    private data class QuoteMark(
        val closing: Char,
        val startIndex: Int
    )

    /**
     * Matches quotes with a stack and counts the non-blank characters inside matched pairs, nested
     * pairs counted once; for "“a‘b’c”" the inner pair first sets the total to 1, then the outer
     * close sets it to 0 plus a, ‘, b, ’, c, giving 5, and unmatched openers add nothing.
     */
    private fun countQuotedChars(text: String): Int {
        val quotePairs = mapOf(
            '“' to '”',
            '‘' to '’',
            '「' to '」',
            '『' to '』',
            '《' to '》'
        )
        /**
         * Straight quotes map to themselves, so the same character both opens and closes.
         */
        val symmetricQuotes = listOf('\"', '\'').associateWith { it }

        val stack = ArrayDeque<QuoteMark>()
        var quoted = 0
        /**
         * Holds the running total at each opener so that closing it replaces, rather than adds to,
         * whatever nested pairs already counted.
         */
        val quotedAtOpen = HashMap<Int, Int>()

        for (i in text.indices) {
            val ch = text[i]

            // 对称符号优先：同一符号既可开也可闭
            if (symmetricQuotes[ch] != null) {
                // An apostrophe between two ASCII letters, as in "don't", is skipped so it does
                // not open a quote.
                if (ch == '\'' && i > 0 && i + 1 < text.length && isAsciiLetter(text[i - 1]) && isAsciiLetter(text[i + 1])) continue
                val top = stack.lastOrNull()
                // Closes only if the innermost open quote expects this same character; otherwise
                // it opens a new one.
                if (top != null && top.closing == ch) {
                    val start = stack.removeLast()
                    quoted = quotedAtOpen.getValue(start.startIndex) + countNonBlankChars(text, start.startIndex + 1, i)
                } else {
                    quotedAtOpen[i] = quoted
                    stack.addLast(QuoteMark(ch, i))
                }
                continue
            }

            val closeForOpen = quotePairs[ch]
            if (closeForOpen != null) {
                quotedAtOpen[i] = quoted
                stack.addLast(QuoteMark(closeForOpen, i))
                continue
            }

            val top = stack.lastOrNull()
            // A closing mark that does not match the innermost opener is ignored and the stack is
            // left as it was.
            if (top != null && top.closing == ch) {
                val start = stack.removeLast()
                quoted = quotedAtOpen.getValue(start.startIndex) + countNonBlankChars(text, start.startIndex + 1, i)
            }
        }

        return quoted
    }

    private fun isAsciiLetter(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z'

    /**
     * Counts non-whitespace characters in the half-open range, and returns 0 when the range is
     * empty.
     */
    private fun countNonBlankChars(text: String, startInclusive: Int, endExclusive: Int): Int {
        if (startInclusive >= endExclusive) return 0
        var count = 0
        for (i in startInclusive until endExclusive) {
            if (!text[i].isWhitespace()) count++
        }
        return count
    }

    /**
     * Returns null for non-text elements, which the caller turns into an empty string.
     */
    private fun extractText(element: Content.Element): String? {
        return when (element) {
            is Content.TextElement -> element.text
            is Content.TextualElement -> element.text
            else -> null
        }
    }

    /**
     * When exactly one side has a chapter index, the indexes differ, so the result is false and
     * sampling stops.
     */
    private fun isSameChapter(
        startHref: String,
        startChapterIndex: Int?,
        locator: Locator
    ): Boolean {
        val idx = locator.locations.chapterIndex
        // Chapters are compared by chapter index; href decides only when both sides give null.
        if (startChapterIndex == null && idx == null) {
            return locator.href.toString() == startHref
        }
        return startChapterIndex == idx
    }

    /**
     * 从“章块起点”开始采样存在引号, 作为小说判定
     */
    suspend fun judgeFromChapterStart(
        publication: Publication,
        chapterStartLocator: Locator
    ): JudgeResult? {
        val t0 = System.currentTimeMillis()
        // With no content service or iterator there is nothing to sample, so no verdict is given.
        val c = publication.content(chapterStartLocator) ?: return null
        val it = c.iterator() ?: return null

        val startHref = chapterStartLocator.href
        val startIdx = chapterStartLocator.locations.chapterIndex

        val builder = StringBuilder()

        // A whole element is appended before the length check, so the sample can overshoot; 2900
        // characters plus a 500-character element gives 3400.
        while (true) {
            val el = it.nextOrNull() ?: break
            if (!isSameChapter(startHref.toString(), startIdx, el.locator)) break
            val t = extractText(el).orEmpty()
            if (t.isNotBlank()) {
                builder.append(t)
            }
            // This length includes whitespace, unlike sampledCharCount below.
            if (builder.length >= 3000) break
        }

        val sampledText = builder.toString().ifBlank {
            // fallback：章块内取不到文本时，用定位器对应的文本做采样
            LocatorTextProvider.textContentByLocator(publication, chapterStartLocator)?.take(3000).orEmpty()
        }
        val sampledCharCount = sampledText.filterNot { it.isWhitespace() }.length
        // A sample with no non-blank text is logged as a warning and yields null instead of a
        // ratio.
        if (sampledCharCount <= 0) {
            Logger.w(
                "BookNovelJudge",
                "judgeFromChapterStart: sampled text empty, cost=${System.currentTimeMillis() - t0}ms, locator=${chapterStartLocator.toJSON()}"
            )
            return null
        }

        // 统计引号配对覆盖的非空白字符数
        val quoted = countQuotedChars(sampledText)
        // For example, 250 quoted characters out of 2000 gives 0.125, which is at least 0.1 and so
        // counts as a novel.
        val quoteRatio = quoted.toDouble() / sampledCharCount.toDouble()
        val result = JudgeResult(
            isNovel = quoteRatio >= 0.1,
            quoteRatio = quoteRatio,
            sampledCharCount = sampledCharCount
        )
        Logger.i(
            "BookNovelJudge",
            "judgeFromChapterStart: cost=${System.currentTimeMillis() - t0}ms, sampledChars=$sampledCharCount, quoteRatio=$quoteRatio, isNovel=${result.isNovel}"
        )
        return result
    }
}
