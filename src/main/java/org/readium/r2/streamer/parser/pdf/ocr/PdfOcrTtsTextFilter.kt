package org.readium.r2.streamer.parser.pdf.ocr

import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity

/**
 * Drops what read-aloud should skip from OCR page text: page-number lines and header or footer
 * lines repeated on several [pages]. Kept lines are segments at their offsets in the page text.
 */
internal class PdfOcrTtsTextFilter(pages: List<PdfOcrPageEntity>) {

    data class TextSegment(val text: String, val startOffset: Int)

    data class FilterResult(
        val segments: List<TextSegment>,
        val skippedPageNumberLineCount: Int,
        val skippedRepeatedMarginLineCount: Int,
    ) {
        val textLength: Int get() = segments.sumOf { it.text.length }

        /** Kept chars before [originalOffset] in the page text. */
        fun toFilteredOffset(originalOffset: Int): Int = segments.sumOf { s ->
            (originalOffset - s.startOffset).coerceIn(0, s.text.length)
        }
    }

    private val repeatedMargins: Set<String> = pages
        .flatMap { page -> marginLines(page.text.orEmpty()).map(::normalize).distinct() }
        .groupingBy { it }.eachCount()
        .filter { (line, count) -> line.isNotEmpty() && count >= MIN_REPEATS }
        .keys

    fun filter(page: PdfOcrPageEntity): FilterResult {
        val text = page.text.orEmpty()
        val lines = lines(text)
        val margins = marginLines(text).toSet()
        var pageNumbers = 0
        var repeated = 0
        val segments = lines.mapNotNull { (line, start) ->
            when {
                line.isBlank() -> null
                PAGE_NUMBER.matches(line.trim()) -> { pageNumbers++; null }
                line in margins && normalize(line) in repeatedMargins -> { repeated++; null }
                else -> TextSegment(line, start)
            }
        }
        return FilterResult(segments, pageNumbers, repeated)
    }

    private companion object {
        const val MIN_REPEATS = 3
        val PAGE_NUMBER = Regex("^(?:[-–—]\\s*)?(?:page\\s*|第\\s*)?\\d{1,4}(?:\\s*页)?(?:\\s*[-–—])?$", RegexOption.IGNORE_CASE)

        fun lines(text: String): List<Pair<String, Int>> {
            var offset = 0
            return text.split('\n').map { line -> (line to offset).also { offset += line.length + 1 } }
        }

        /** The first and last non-blank lines. */
        fun marginLines(text: String): List<String> {
            val nonBlank = text.split('\n').filter { it.isNotBlank() }
            return listOfNotNull(nonBlank.firstOrNull(), nonBlank.lastOrNull().takeIf { nonBlank.size > 1 })
        }

        /** Digits vary between pages of one header, so they don't count. */
        fun normalize(line: String): String = line.trim().replace(Regex("\\d+"), "#")
    }
}
