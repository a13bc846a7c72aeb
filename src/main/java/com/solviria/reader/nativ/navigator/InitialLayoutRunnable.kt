/*
 * Holds every argument for NativeNavigatorFragmentInitialLayoutListener.layoutInitialPage as a
 * field so the call can be handed off as a Runnable and made only when run is invoked. The shared
 * done flag is a Ref.BooleanRef holder, so changes the layout call makes to it are visible to
 * whoever created the runnable.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import kotlin.jvm.internal.Ref
import org.readium.r2.shared.publication.Locator

class InitialLayoutRunnable(
    @JvmField val book: Book,
    @JvmField val done: Ref.BooleanRef,
    @JvmField val chapterIndex: Int,
    @JvmField val chapter: TextChapter,
    @JvmField val page: TextPage,
    @JvmField val progression: Double,
    @JvmField val pageIndex: Int,
    @JvmField val readView: ReadView,
    @JvmField val fragment: NativeNavigatorFragment,
    @JvmField val locator: Locator,
    @JvmField val timestamp: Long,
) : Runnable {
    /**
     * Forwards the fields unchanged and in constructor order; run keeps no state, so a second run
     * repeats the same call.
     */
    override fun run() {
        NativeNavigatorFragmentInitialLayoutListener.layoutInitialPage(
            book,
            done,
            chapterIndex,
            chapter,
            page,
            progression,
            pageIndex,
            readView,
            fragment,
            locator,
            timestamp
        )
    }
}
