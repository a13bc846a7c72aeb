package state

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import java.util.concurrent.ConcurrentHashMap
import loader.ChapterDocumentLoader

/** The chapter lists of the books opened, read once from each book's file (an EPUB's spine). */
class ChapterRepository {
    private val chapters = ConcurrentHashMap<String, List<BookChapter>>()

    private fun chaptersOf(bookUrl: String): List<BookChapter> = chapters.getOrPut(bookUrl) {
        // A file that is no EPUB (a TXT book) has no spine: its chapters come from its layout.
        runCatching { ChapterDocumentLoader.loadChapters(Book(bookUrl = bookUrl)) }.getOrDefault(emptyList())
    }

    fun countChapters(bookUrl: String): Int = chaptersOf(bookUrl).size

    /** Up to [count] chapters from [start]. */
    fun loadChapters(bookUrl: String, start: Int, count: Int): List<BookChapter> =
        chaptersOf(bookUrl).drop(start).take(count)

    /** Chapter [index] of the book, or null past its end. */
    fun getChapter(bookUrl: String, index: Int): BookChapter? = chaptersOf(bookUrl).getOrNull(index)
}
