package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.search.TextExtractor
import common.ReplacementPattern
import loader.ChapterDocumentLoader

/**
 * Chapter text source for [TextExtractor]. Uses the fragment's laid-out
 * chapter when it has pages, otherwise loads the chapter content from
 * the book.
 */
internal class EpubTextProvider(
    private val fragment: NativeNavigatorFragment,
    private val capturedChapters: List<BookChapter>,
    private val capturedBook: Book,
) : TextExtractor.ChapterTextProvider {
    override suspend fun textFor(chapterIndex: Int): String? {
        fragment.getTextChapterByIndex(chapterIndex)?.let { textChapter ->
            if (textChapter.pageSize > 0) {
                return textChapter.content
            }
        }
        // An out-of-range index yields null rather than throwing.
        val chapter = capturedChapters.getOrNull(chapterIndex) ?: return null
        return try {
            val raw = ChapterDocumentLoader.loadContent(capturedBook, chapter)
                ?: return null
            // Replace every match of the pattern with U+25A9.
            val withPlaceholders = Regex(ReplacementPattern.pattern).replace(raw, "▩")
            // Trim each line, drop empty ones and join with `\n`.
            withPlaceholders
                .split("\n")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString("\n")
        } catch (_: Exception) {
            // A failure while loading or cleaning this chapter yields null instead of propagating.
            null
        }
    }
}
