/*
 * Applies the layout result for the chapter before centerIndex once that chapter has been
 * preloaded. On the view thread it drops callbacks for a book that is no longer current. An empty
 * chapter is hidden with zero pages, and the neighbour search is rerun while the reader is still
 * on centerIndex. A non-empty chapter has its page count recorded, then either completes a pending
 * jump to its last page or, if the reader has not moved, becomes ReadBookController.prevChapter.
 */
package com.solviria.reader.nativ.navigator

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutListener
import app.readbook.ReadBookController

/**
 * centerIndex is the chapter the reader was on when this preload began. Every install is guarded
 * by durChapterIndex still equalling it, so a reader who has moved on never gets a stale
 * neighbour.
 */
class PrevChapterLayoutListener(
    private val prevIdx: Int,
    private val chapter: TextChapter,
    private val view: ReadView,
    private val book: Book,
    private val fragment: NativeNavigatorFragment,
    private val centerIndex: Int,
) : LayoutListener {
    override fun onLayoutCompleted() {
        Log.d("NativeBoot", "preload LAYOUT: prev chapter[$prevIdx] onLayoutCompleted pageSize=${chapter.pageSize}")
        view.post {
            // Ignore callbacks that arrive after the reader switched to another book.
            if (ReadBookController.book?.bookUrl != book.bookUrl) {
                Log.w("NativeBoot", "preload LAYOUT: stale prev callback dropped — current book changed (was=${book.bookUrl} now=${ReadBookController.book?.bookUrl})")
                return@post
            }
            if (chapter.content.isEmpty()) {
                // hiddenEmptyChapterIndices is the set the visible-chapter index helpers consult,
                // so a hidden chapter is passed over when neighbours are chosen.
                fragment.hiddenEmptyChapterIndices += prevIdx
                fragment.recordChapterPages(prevIdx, 0)
                if (ReadBookController.durChapterIndex == centerIndex) {
                    ReadBookController.prevChapter = null
                    view.upContent(-1)
                    fragment.preloadAdjacentChapters(centerIndex)
                }
                return@post
            }
            fragment.recordChapterPages(prevIdx, chapter.pageSize)
            // When the fragment completes a pending landing on this chapter's last page, the view,
            // locator and pagination listener are refreshed, and normal installation is skipped.
            if (fragment.finalizePendingLandAtLastPage(chapter)) {
                view.upContent()
                fragment.emitCurrentLocator()
                fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
                return@post
            }
            if (ReadBookController.durChapterIndex != centerIndex) return@post
            ReadBookController.prevChapter = chapter
            fragment.reapplyHighlightDecorationsOnChapter(chapter)
            // The previous side is refreshed immediately only on page 0, the one page whose
            // previous page comes from this chapter.
            if (ReadBookController.durPageIndex == 0) {
                view.upContent(-1, false)
            }
        }
    }

    /**
     * On failure the chapter is still marked complete and installed if the reader is still on centerIndex, with at least 1 page recorded
     * (pageSize 0 gives 1).
     */
    override fun onLayoutException(e: Throwable) {
        Log.e("NativeBoot", "preload LAYOUT: prev chapter[$prevIdx] onLayoutException", e)
        view.post {
            if (ReadBookController.book?.bookUrl != book.bookUrl) return@post
            chapter.setCompleted(true)
            if (ReadBookController.durChapterIndex == centerIndex) ReadBookController.prevChapter = chapter
            fragment.recordChapterPages(prevIdx, chapter.pageSize.coerceAtLeast(1))
            view.upContent(-1)
        }
    }
}
