package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.search.TextExtractor
import content.TxtContentSource

/**
 * Supplies the text of the captured chapters by index, with everything up to
 * and including the chapter title removed. Returns null for an index outside
 * the list or when the chapter content cannot be read.
 */
internal class InitialChapterTextProvider(
    private val capturedChapters: List<BookChapter>,
    private val capturedBook: Book,
) : TextExtractor.ChapterTextProvider {
    override suspend fun textFor(i: Int): String? {
        val chapter = capturedChapters.getOrNull(i) ?: return null
        return try {
            val raw = TxtContentSource.getContent(capturedBook, chapter)
            if (!chapter.title.isNullOrBlank() && raw.contains(chapter.title)) {
                // Everything through the first occurrence of the title is dropped and newlines
                // become '\r'. For example, "Ch1\nHi\nYo" with the title "Ch1" gives "\rHi\rYo".
                raw.substringAfter(chapter.title).replace('\n', '\r')
            } else {
                raw
            }
        } catch (e: Exception) {
            // Any read failure gives null, the same as an index outside the list.
            null
        }
    }
}
