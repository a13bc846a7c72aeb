package loader

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import org.readium.r2.shared.publication.Publication

/**
 * The chapters of a book the native reader opened from a publication: one per reading order item,
 * with the byte range its link gives (start, end) where it has one.
 */
object EpubChapterLoader {
    fun loadChapters(publication: Publication, book: Book): List<BookChapter> =
        publication.readingOrder.mapIndexed { i, link ->
            BookChapter(
                url = link.href.toString(),
                title = link.title.orEmpty(),
                bookUrl = book.bookUrl,
                index = i,
                start = (link.properties["start"] as? Number)?.toLong(),
                end = (link.properties["end"] as? Number)?.toLong(),
            )
        }
}
