/*
 * Lays out a short book's chapters one after another in the given order so that every chapter gets
 * an exact page count. Each chapter is laid out through layoutChapterAndAwait, and its result is
 * applied on the main thread. There the code checks that the book and the exact-pagination flag
 * are still current, records the count once, and installs the chapter as prevChapter or
 * nextChapter when it neighbours centerIndex. A chapter that cannot be laid out, or a running
 * total above 500 pages, switches back to the regular adjacent-chapter preload and ends the loop.
 */
package com.solviria.reader.nativ.navigator

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import app.readbook.ReadBookController

suspend fun NativeNavigatorFragment.preloadShortBookExactly(
    chapterOrder: List<Int>,
    book: Book,
    chapters: List<BookChapter>,
    centerIndex: Int,
    view: ReadView,
) {
    for (chapterIndex in chapterOrder) {
        // This throws CancellationException if the calling job was cancelled, so a stale run stops
        // before starting the next chapter's layout.
        coroutineContext.ensureActive()
        val chapter = layoutChapterAndAwait(book, chapters, chapterIndex)
        // A null result abandons exact pagination. The fallback runs only if the same book is
        // still open.
        if (chapter == null) {
            return withContext(Dispatchers.Main) {
                if (ReadBookController.book?.bookUrl == book.bookUrl) {
                    fallBackFromShortBookExactPagination("chapter[$chapterIndex] content or layout unavailable")
                    preloadAdjacentChapters(ReadBookController.durChapterIndex)
                }
            }
        }

        val continued = withContext(Dispatchers.Main) {
            if (ReadBookController.book?.bookUrl != book.bookUrl || !shortBookExactPaginationEnabled) {
                return@withContext false
            }
            // Chapters whose count is already exact are not recorded again, so they do not add
            // twice to the running total.
            val alreadyExact = stablePageCountController.isChapterPageExact(chapterIndex)
            if (chapter.content.isNotEmpty()) {
                if (!alreadyExact) {
                    // For example, with 480 known exact pages and a 30-page chapter the total is
                    // 510, which is over 500. The code falls back but still records this chapter's
                    // 30 pages.
                    val totalPages = stablePageCountController.knownExactVisiblePages() + chapter.pageSize
                    // Too many pages for exact pagination: switch back to the regular preload.
                    if (totalPages > 500) {
                        fallBackFromShortBookExactPagination("exact pages exceed budget: pages=$totalPages")
                        recordChapterPages(chapterIndex, chapter.pageSize)
                        preloadAdjacentChapters(ReadBookController.durChapterIndex)
                        return@withContext false
                    }
                    recordChapterPages(chapterIndex, chapter.pageSize)
                }
                val durIdx = ReadBookController.durChapterIndex
                if (durIdx == centerIndex) {
                    // Neighbours are computed while skipping hidden empty chapters, and only the
                    // chapter matching one of them is installed.
                    val prevIdx = previousVisibleChapterIndex(centerIndex, chapters.size, hiddenEmptyChapterIndices)
                    val nextIdx = nextVisibleChapterIndex(centerIndex, chapters.size, hiddenEmptyChapterIndices)
                    when {
                        prevIdx != null && chapterIndex == prevIdx -> {
                            ReadBookController.prevChapter = chapter
                            view.upContent(-1)
                        }
                        nextIdx != null && chapterIndex == nextIdx -> {
                            ReadBookController.nextChapter = chapter
                            view.upContent(1)
                        }
                    }
                }
            } else {
                // An empty chapter is hidden and counted as zero pages instead of being installed.
                hiddenEmptyChapterIndices += chapterIndex
                if (!alreadyExact) {
                    recordChapterPages(chapterIndex, 0)
                }
            }
            true
        }
        // A false result means the book changed, exact pagination was turned off, or the page
        // budget was exceeded.
        if (!continued) return
    }
    Log.d("NativeBoot", "short-book exact pagination completed chapters=${chapters.size}")
}
