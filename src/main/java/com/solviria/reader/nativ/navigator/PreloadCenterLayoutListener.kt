/*
 * Handles the layout result of the center chapter during preload. Both callbacks move to the UI
 * thread via readView.post, then drop the result if the controller's book URL or durChapterIndex
 * changed since the request, or if curChapter is already filled. On success the chapter becomes
 * curChapter, its page count is recorded, and the view is refreshed, either at the position set by
 * a pending last-page request or at page 0. On failure the partial chapter is marked completed and
 * shown from page 0.
 */
package com.solviria.reader.nativ.navigator

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutListener
import app.readbook.ReadBookController

class PreloadCenterLayoutListener(
    private val centerIndex: Int,
    private val textChapter: TextChapter,
    private val readView: ReadView,
    private val book: Book,
    private val fragment: NativeNavigatorFragment
) : LayoutListener {
    override fun onLayoutCompleted() {
        Log.d("NativeBoot", "preload LAYOUT: center chapter[$centerIndex] onLayoutCompleted pageSize=${textChapter.pageSize}")
        // Apply the laid-out chapter on the UI thread
        readView.post {
            // Drop the callback if the book or the center chapter is no longer current
            if (ReadBookController.book?.bookUrl != book.bookUrl) {
                Log.w(
                    "NativeBoot",
                    "preload LAYOUT: stale center callback dropped — " +
                        "current book changed (was=${book.bookUrl} now=${ReadBookController.book?.bookUrl})"
                )
                return@post
            }
            if (ReadBookController.durChapterIndex != centerIndex) {
                Log.w(
                    "NativeBoot",
                    "preload LAYOUT: stale center callback dropped — " +
                        "durChapterIndex moved (was=$centerIndex now=${ReadBookController.durChapterIndex})"
                )
                return@post
            }
            // Another load path may have set curChapter before this post ran, and overwriting it
            // would discard the chapter that path installed.
            if (ReadBookController.curChapter != null) {
                Log.d("NativeBoot", "preload LAYOUT: center chapter[$centerIndex] already filled by other path — skip")
                return@post
            }
            ReadBookController.curChapter = textChapter
            fragment.recordChapterPages(centerIndex, textChapter.pageSize)
            // A pending "land on the last page" request is settled on this chapter;
            // if it was, the new position is published right away.
            val landedOnLast = fragment.finalizePendingLandAtLastPage(textChapter)
            if (landedOnLast) {
                readView.upContent()
            } else {
                readView.upContent(0)
            }
            // Only the last-page case publishes a new locator and notifies the pagination listener
            // here, because a plain load at page 0 skips both.
            if (landedOnLast) {
                fragment.emitCurrentLocator()
                fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
            }
        }
    }

    override fun onLayoutException(e: Throwable) {
        Log.e("NativeBoot", "preload LAYOUT: center chapter[$centerIndex] onLayoutException", e)
        readView.post {
            if (ReadBookController.book?.bookUrl != book.bookUrl) return@post
            if (ReadBookController.durChapterIndex != centerIndex) return@post
            if (ReadBookController.curChapter != null) return@post
            // Use the failed chapter as completed, counted as at least one page
            textChapter.completed = true
            ReadBookController.curChapter = textChapter
            // coerceAtLeast(1) keeps the recorded count positive when the failed layout produced
            // no pages; for example, a pageSize of 0 is recorded as 1.
            fragment.recordChapterPages(centerIndex, textChapter.pageSize.coerceAtLeast(1))
            readView.upContent(0)
        }
    }
}
