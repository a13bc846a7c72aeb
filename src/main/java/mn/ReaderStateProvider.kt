package mn

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter

/** What a page factory reads: the three loaded chapters and the page shown in the current one. */
interface ReaderStateProvider {
    val currentChapter: TextChapter?
    val prevChapter: TextChapter?
    val nextChapter: TextChapter?
    val pageIndex: Int

    fun hasNextPage(): Boolean

    fun hasPrevPage(): Boolean

    /** Refreshes the pages around [relativePosition] (-1 previous, 0 all, 1 next). */
    fun scrollToRelativePage(relativePosition: Int = 0, resetPageOffset: Boolean = true)
}
