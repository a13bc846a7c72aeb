/*
 * Turns the layout callbacks posted from the layout runnables into calls on InitialLayoutListener,
 * whose handlers take the fragment and read view first and the remaining values in their own
 * order. Neither method adds logic: each reorders its arguments and returns the handler's result.
 * The same Ref.BooleanRef for the partial-content flag is passed through, so the handler works on
 * the caller's mutable flag rather than a copy of its value.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import kotlin.jvm.internal.Ref
import org.readium.r2.shared.publication.Locator

/**
 * The main-thread steps of [InitialLayoutListener] under the names and argument order that
 * [ChapterLayoutRunnable] (layout completed) and [InitialLayoutRunnable] (start page laid out) post.
 */
internal object NativeNavigatorFragmentInitialLayoutListener {
    /**
     * Every argument goes through unchanged, only reordered. Several share a type (chapterIndex
     * and startChapterIndex are Int, preciseStartChapterPos is Int?), so swapping two of them here
     * would still compile but change which chapter counts as the start.
     */
    fun layoutChapter(
        book: Book,
        chapterIndex: Int,
        chapter: TextChapter,
        fragment: NativeNavigatorFragment,
        chapters: List<BookChapter>,
        initialPartialContentRendered: Ref.BooleanRef,
        visibleStartProgression: Double,
        readView: ReadView,
        startChapterIndex: Int,
        hasVisibleStartHighlight: Boolean,
        pendingInit: Locator?,
        preciseStartChapterPos: Int?,
        openStartedAt: Long,
    ) = InitialLayoutListener.handleLayoutCompleted(
        fragment, readView, book, chapters, chapterIndex, startChapterIndex, chapter,
        initialPartialContentRendered, hasVisibleStartHighlight, visibleStartProgression,
        openStartedAt, preciseStartChapterPos, pendingInit,
    )

    /**
     * Unlike layoutChapter, this hands on the page's chapterPosition rather than the page itself,
     * together with pageIndex; the chapters list and the start-chapter values are not needed for
     * this step.
     */
    fun layoutInitialPage(
        book: Book,
        initialPartialContentRendered: Ref.BooleanRef,
        chapterIndex: Int,
        chapter: TextChapter,
        page: TextPage,
        visibleStartProgression: Double,
        pageIndex: Int,
        readView: ReadView,
        fragment: NativeNavigatorFragment,
        pendingInit: Locator?,
        openStartedAt: Long,
    ) = InitialLayoutListener.handlePageCompleted(
        fragment, readView, book, chapterIndex, chapter, pageIndex, page.chapterPosition,
        visibleStartProgression, initialPartialContentRendered, openStartedAt, pendingInit,
    )
}
