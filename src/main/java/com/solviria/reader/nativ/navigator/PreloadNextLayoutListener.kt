/*
 * Handles the layout of the chapter after the center one and fills ReadBookController.nextChapter.
 * Once page 0 is laid out, the partial chapter is installed early, and onLayoutCompleted later
 * records its final page count and refreshes again. Every callback runs on the UI thread via
 * readView.post and first checks that the controller still holds the same book. A chapter whose
 * content is empty is added to hiddenEmptyChapterIndices, counted as zero pages and cleared from
 * the next slot, and preload is run again from the same center.
 */
package com.solviria.reader.nativ.navigator

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutListener
import app.readbook.ReadBookController

class PreloadNextLayoutListener(
    private val textChapter: TextChapter,
    private val readView: ReadView,
    private val book: Book,
    private val centerIndex: Int,
    private val fragment: NativeNavigatorFragment,
    private val nextIdx: Int
) : LayoutListener {
    override fun onLayoutPageCompleted(index: Int, page: TextPage) {
        // Only page 0 triggers the early install, and empty chapters are left to
        // onLayoutCompleted, which hides them.
        if (index != 0) return
        if (textChapter.content.isEmpty()) return
        readView.post {
            if (ReadBookController.book?.bookUrl != book.bookUrl) return@post
            if (ReadBookController.durChapterIndex != centerIndex) return@post
            if (ReadBookController.nextChapter != null) return@post
            ReadBookController.nextChapter = textChapter
            // This page count is provisional because layout is still running, and
            // onLayoutCompleted records the final value.
            fragment.recordChapterPages(nextIdx, textChapter.pageSize.coerceAtLeast(1), false)
            fragment.reapplyHighlightDecorationsOnChapter(textChapter)
            readView.upContent(1, false)
        }
    }

    override fun onLayoutCompleted() {
        val ni = nextIdx
        val ps = textChapter.pageSize
        Log.d("NativeBoot", "preload LAYOUT: next chapter[$ni] onLayoutCompleted pageSize=$ps")
        readView.post {
            // Drop the callback if the book is no longer current
            if (ReadBookController.book?.bookUrl != book.bookUrl) {
                Log.w(
                    "NativeBoot",
                    "preload LAYOUT: stale next callback dropped — " +
                        "current book changed (was=${book.bookUrl} now=${ReadBookController.book?.bookUrl})"
                )
                return@post
            }
            if (textChapter.content.isEmpty()) {
                // Hide the empty chapter and count it as zero pages
                fragment.hiddenEmptyChapterIndices = fragment.hiddenEmptyChapterIndices + ni
                fragment.recordChapterPages(ni, 0)
                // The hidden index and zero page count are recorded even if the center moved, but
                // the slot and view updates below require the same center.
                if (ReadBookController.durChapterIndex != centerIndex) return@post
                if (ReadBookController.nextChapter === textChapter) {
                    ReadBookController.nextChapter = null
                }
                readView.upContent(1)
                fragment.preloadAdjacentChapters(centerIndex)
                return@post
            }
            // Fill the next-chapter slot only while it is empty and the center chapter is unchanged
            if (ReadBookController.nextChapter !== textChapter &&
                ReadBookController.nextChapter == null &&
                ReadBookController.durChapterIndex == centerIndex
            ) {
                ReadBookController.nextChapter = textChapter
            }
            // Unlike the slot update, the page count and highlights are refreshed even after the
            // center chapter has moved.
            fragment.recordChapterPages(ni, textChapter.pageSize)
            fragment.reapplyHighlightDecorationsOnChapter(textChapter)
            readView.upContent(1, false)
        }
    }

    override fun onLayoutException(e: Throwable) {
        Log.e("NativeBoot", "preload LAYOUT: next chapter[$nextIdx] onLayoutException", e)
        readView.post {
            if (ReadBookController.book?.bookUrl != book.bookUrl) return@post
            // Use the failed chapter as the completed next chapter, counted as at least one page
            textChapter.completed = true
            // The slot is taken here without checking whether it already holds a chapter, but only
            // while the center is unchanged.
            if (ReadBookController.durChapterIndex == centerIndex) ReadBookController.nextChapter = textChapter
            fragment.recordChapterPages(nextIdx, textChapter.pageSize.coerceAtLeast(1))
            readView.upContent(1)
        }
    }
}
