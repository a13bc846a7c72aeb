/*
 * Holds every argument for NativeNavigatorFragmentInitialLayoutListener.layoutChapter as a field
 * so the call can be handed off as a Runnable and made only when run is invoked. The done flag is
 * a Ref.BooleanRef, a mutable holder passed by reference, so whatever layoutChapter writes to it
 * is visible to the code that built this runnable.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import kotlin.jvm.internal.Ref
import org.readium.r2.shared.publication.Locator

class ChapterLayoutRunnable(
    @JvmField val book: Book,
    @JvmField val chapterIndex: Int,
    @JvmField val chapter: TextChapter,
    @JvmField val fragment: NativeNavigatorFragment,
    @JvmField val chapters: List<BookChapter>,
    @JvmField val done: Ref.BooleanRef,
    @JvmField val progression: Double,
    @JvmField val readView: ReadView,
    @JvmField val pageIndex: Int,
    @JvmField val ready: Boolean,
    @JvmField val locator: Locator,
    @JvmField val hiddenIndex: Int?,
    @JvmField val timestamp: Long,
) : Runnable {
    /**
     * Forwards the fields unchanged and in constructor order; nothing here changes state, so
     * running it twice repeats the same layout call with the same arguments.
     */
    override fun run() {
        NativeNavigatorFragmentInitialLayoutListener.layoutChapter(
            book,
            chapterIndex,
            chapter,
            fragment,
            chapters,
            done,
            progression,
            readView,
            pageIndex,
            ready,
            locator,
            hiddenIndex,
            timestamp
        )
    }
}
