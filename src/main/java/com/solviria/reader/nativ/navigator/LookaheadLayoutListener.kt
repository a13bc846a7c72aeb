/*
 * Takes a chapter that was laid out ahead of the reader and either installs it as
 * ReadBookController.nextChapter or parks it in the fragment's lookaheadNextChapter and
 * lookaheadIndex fields. Every callback posts to the view's thread and does nothing if the
 * controller's current book URL no longer matches the book captured here. The first-page callback
 * can install the chapter early with a page count flagged as not exact; the completion and
 * exception callbacks record the count again and park the chapter unless it is already placed.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutListener
import app.readbook.ReadBookController

class LookaheadLayoutListener(
    private val view: ReadView,
    private val book: Book,
    private val lookaheadIdx: Int,
    private val chapter: TextChapter,
    private val fragment: NativeNavigatorFragment,
) : LayoutListener {
    override fun onLayoutPageCompleted(index: Int, page: TextPage) {
        // Only page 0 acts here, so the chapter can be shown as soon as its first page exists
        // rather than after the whole layout.
        if (index != 0) return
        view.post {
            if (ReadBookController.book?.bookUrl != book.bookUrl) return@post
            // Installs only when the reader is on the chapter just before this one and no next
            // chapter is set. For example, with lookaheadIdx 5 this fires only while
            // durChapterIndex is 4.
            if (ReadBookController.durChapterIndex == lookaheadIdx - 1 && ReadBookController.nextChapter == null) {
                ReadBookController.nextChapter = chapter
                fragment.recordChapterPages(lookaheadIdx, chapter.pageSize.coerceAtLeast(1), pageCountIsExact = false)
                fragment.reapplyHighlightDecorationsOnChapter(chapter)
                view.upContent(1, false)
                // The controller now holds the chapter, so the parked copy is cleared.
                fragment.lookaheadNextChapter = null
                fragment.lookaheadIndex = -1
            } else {
                fragment.lookaheadNextChapter = chapter
                fragment.lookaheadIndex = lookaheadIdx
            }
        }
    }

    override fun onLayoutCompleted() {
        view.post {
            if (ReadBookController.book?.bookUrl != book.bookUrl) return@post
            fragment.recordChapterPages(lookaheadIdx, chapter.pageSize.coerceAtLeast(1))
            fragment.reapplyHighlightDecorationsOnChapter(chapter)
            // Parking is skipped if the chapter is already parked or installed, or if the reader
            // has already reached or passed lookaheadIdx.
            if (fragment.lookaheadNextChapter === chapter ||
                ReadBookController.nextChapter === chapter ||
                ReadBookController.durChapterIndex >= lookaheadIdx
            ) return@post
            fragment.lookaheadNextChapter = chapter
            fragment.lookaheadIndex = lookaheadIdx
        }
    }

    override fun onLayoutException(e: Throwable) {
        view.post {
            if (ReadBookController.book?.bookUrl != book.bookUrl) return@post
            // A failed layout still counts as finished, and coerceAtLeast(1) keeps the recorded
            // count at one page or more.
            chapter.setCompleted(true)
            fragment.recordChapterPages(lookaheadIdx, chapter.pageSize.coerceAtLeast(1))
            fragment.lookaheadNextChapter = chapter
            fragment.lookaheadIndex = lookaheadIdx
        }
    }
}
