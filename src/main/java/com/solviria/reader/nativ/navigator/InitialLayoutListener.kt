/*
 * Feeds the opening chapter into the reader while it is being laid out, in two phases. As pages
 * are laid out, the first page whose character range holds the resolved start position posts a
 * one-time partial render to the view thread. Two shared flags guard this: one is set when the
 * render is scheduled, the other when it has run. When layout finishes, the whole chapter is
 * installed on the view thread, and the start page is chosen only if no partial render ran;
 * locator, highlights and preloading are then refreshed. A layout error instead marks the chapter
 * complete with at least one page, and every posted step first drops itself if the controller's
 * book or current chapter has moved on.
 */
package com.solviria.reader.nativ.navigator

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutListener
import logging.AppLog
import kotlin.jvm.internal.Ref
import org.readium.r2.shared.publication.Locator
import app.readbook.ReadBookController

/**
 * Initial [LayoutListener] for the chapter the reader opened on:
 *
 *   - `onLayoutPageCompleted(index, page)` — fires per page during
 *     layout. Posts a partial render to the main thread, once, for the
 *     page that contains the resolved start position.
 *   - `onLayoutCompleted()` — chapter fully laid out; the main thread
 *     assigns it, applies the start page and refreshes the ReadView.
 *   - `onLayoutException(e)` — marks the chapter completed and falls
 *     back from exact short-book pagination.
 */
internal class InitialLayoutListener(
    private val fragment: NativeNavigatorFragment,
    private val readView: ReadView,
    private val book: Book,
    private val chapters: List<BookChapter>,
    private val startChapterIndex: Int,
    private val visibleStartChapterIndex: Int,
    private val chapter: TextChapter,
    private val pendingInit: Locator?,
    private val preciseStartChapterPos: Int?,
    private val hasVisibleStartHighlight: Boolean,
    private val visibleStartProgression: Double,
    private val openStartedAt: Long,
    /** Set once the partial render for the start page has been posted. */
    private val initialPartialRenderScheduled: Ref.BooleanRef,
    /** Set once that partial render has run on the main thread. */
    private val initialPartialContentRendered: Ref.BooleanRef,
) : LayoutListener {

    /**
     * No controller or view state is touched here; all of that work is posted to readView's
     * thread, where handleLayoutCompleted repeats the staleness checks before acting.
     */
    override fun onLayoutCompleted() {
        Log.d(
            "NativeBoot",
            "initReadBook LAYOUT: chapter[$visibleStartChapterIndex] onLayoutCompleted " +
                "pageSize=${chapter.pageSize}",
        )
        logOpenStage(openStartedAt, "chapter_layout_ready", "pageSize=${chapter.pageSize}")
        readView.post {
            handleLayoutCompleted(
                fragment = fragment,
                readView = readView,
                book = book,
                chapters = chapters,
                chapterIndex = visibleStartChapterIndex,
                startChapterIndex = startChapterIndex,
                chapter = chapter,
                initialPartialContentRendered = initialPartialContentRendered,
                hasVisibleStartHighlight = hasVisibleStartHighlight,
                visibleStartProgression = visibleStartProgression,
                openStartedAt = openStartedAt,
                preciseStartChapterPos = preciseStartChapterPos,
                pendingInit = pendingInit,
            )
        }
    }

    /**
     * After reporting, the work is posted to the view thread, where whatever was laid out before
     * the failure is treated as the final chapter.
     */
    override fun onLayoutException(e: Throwable) {
        AppLog.report("NativeNavigatorFragment chapter[$startChapterIndex] layout failed", e)
        Log.e(
            "NativeBoot",
            "initReadBook LAYOUT: chapter[$startChapterIndex] onLayoutException",
            e,
        )
        readView.post {
            // Drops the callback silently if another book was opened in the meantime; unlike
            // handleLayoutCompleted, this case is not logged.
            if (ReadBookController.book?.bookUrl != book.bookUrl) return@post
            if (!NativeNavigatorFragment.isInitialChapterCallbackCurrent(
                    visibleStartChapterIndex,
                    ReadBookController.durChapterIndex,
                )
            ) {
                Log.w(
                    "NativeBoot",
                    "initReadBook ERROR: stale callback dropped - chapter moved " +
                        "(was=$visibleStartChapterIndex now=${ReadBookController.durChapterIndex})",
                )
                return@post
            }
            // Forces completion and records at least one page, so a chapter that failed before
            // producing any page (pageSize 0) is still recorded as 1 page.
            chapter.completed = true
            ReadBookController.setCurrentChapter(chapter)
            fragment.recordChapterPages(visibleStartChapterIndex, chapter.pageSize.coerceAtLeast(1))
            fragment.fallBackFromShortBookExactPagination("initial chapter layout exception")
            readView.refresh()
            fragment.emitCurrentLocator()
            // Reads the locator just emitted, so emitCurrentLocator has to run first.
            fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
            // Unlike the completed path, this path preloads with preloadAdjacentChapters and not
            // the pagination-mode preload.
            fragment.preloadAdjacentChapters(visibleStartChapterIndex)
        }
    }

    override fun onLayoutPageCompleted(
        index: Int,
        page: TextPage,
    ) {
        // The start position is resolved again for every page; a null result means no partial
        // render is attempted, and handleLayoutCompleted later falls back to the progression-based
        // page.
        val targetPos =
            resolveVisibleStartChapterPos(
                chapterIndex = visibleStartChapterIndex,
                startChapterIndex = startChapterIndex,
                visibleStartHighlight = hasVisibleStartHighlight,
                fragment = fragment,
                chapter = chapter,
                pendingInit = pendingInit,
                preciseStartChapterPos = preciseStartChapterPos,
                visibleStartProgression = visibleStartProgression,
            ) ?: return
        // At most one partial render is posted per listener; every later page returns here once
        // the flag is set.
        if (initialPartialRenderScheduled.element) {
            return
        }

        // Each page covers the half-open range [chapterPosition, chapterPosition + charSize). For
        // example, a page starting at 1200 with 400 characters matches targets 1200 to 1599, while
        // 1600 belongs to the next page.
        val pageStartPos = page.chapterPosition
        val pageEndPos = pageStartPos + page.charSize
        if (targetPos < pageStartPos || targetPos >= pageEndPos) {
            return
        }

        // The flag is set before posting so that pages laid out while the post is still queued
        // cannot schedule a second render.
        initialPartialRenderScheduled.element = true

        readView.post {
            handlePageCompleted(
                fragment = fragment,
                readView = readView,
                book = book,
                chapterIndex = visibleStartChapterIndex,
                chapter = chapter,
                pageIndex = index,
                pageStartPos = page.chapterPosition,
                visibleStartProgression = visibleStartProgression,
                initialPartialContentRendered = initialPartialContentRendered,
                openStartedAt = openStartedAt,
                pendingInit = pendingInit,
            )
        }
    }

    companion object {
        /**
         * Main-thread completion for the start chapter: it checks staleness, installs the chapter,
         * records its laid-out page count, and chooses the start page only when no partial render
         * has already placed the reader.
         */
        fun handleLayoutCompleted(
            fragment: NativeNavigatorFragment,
            readView: ReadView,
            book: Book,
            chapters: List<BookChapter>,
            chapterIndex: Int,
            startChapterIndex: Int,
            chapter: TextChapter,
            initialPartialContentRendered: Ref.BooleanRef,
            hasVisibleStartHighlight: Boolean,
            visibleStartProgression: Double,
            openStartedAt: Long,
            preciseStartChapterPos: Int?,
            pendingInit: Locator?,
        ) {
            // A callback for a book that is no longer open must not overwrite the controller's
            // current chapter.
            if (ReadBookController.book?.bookUrl != book.bookUrl) {
                Log.w(
                    "NativeBoot",
                    "initReadBook LAYOUT: stale callback dropped — current book changed " +
                        "(was=${book.bookUrl} now=${ReadBookController.book?.bookUrl})",
                )
                return
            }
            // If the reader has already moved to another chapter, installing this one would jump
            // the user back.
            if (!NativeNavigatorFragment.isInitialChapterCallbackCurrent(
                    chapterIndex,
                    ReadBookController.durChapterIndex,
                )
            ) {
                Log.w(
                    "NativeBoot",
                    "initReadBook LAYOUT: stale callback dropped - chapter moved " +
                        "(was=$chapterIndex now=${ReadBookController.durChapterIndex})",
                )
                return
            }
            ReadBookController.setCurrentChapter(chapter)
            // Records the laid-out page count and passes it, together with the total chapter
            // count, to the short-book page budget.
            fragment.recordChapterPages(chapterIndex, chapter.pageSize)
            fragment.enforceShortBookPageBudget(chapter.pageSize, chapters.size)
            // Skipped after a partial render, which already set durCharOffset, so the position is
            // not moved twice. Also skipped for an empty chapter, where coerceIn(0, -1) would
            // throw.
            if (!initialPartialContentRendered.element && chapter.pageSize > 0) {
                val targetPos = resolveVisibleStartChapterPos(
                    chapterIndex = chapterIndex,
                    startChapterIndex = startChapterIndex,
                    visibleStartHighlight = hasVisibleStartHighlight,
                    fragment = fragment,
                    chapter = chapter,
                    pendingInit = pendingInit,
                    preciseStartChapterPos = preciseStartChapterPos,
                    visibleStartProgression = visibleStartProgression,
                )
                // Scales progression to a page index. With 20 pages and progression 0.37, 20 *
                // 0.37 = 7.4 truncates to page 7; progression 1.0 gives 20, which is clamped to
                // the last page, 19.
                val fallbackPageIndex = (chapter.pageSize * visibleStartProgression).toInt().coerceIn(0, chapter.pageSize - 1)
                // A resolved position maps to the page containing it. A negative page index
                // (position on no page) or a null position falls back to the progression page.
                val pageIndex = targetPos
                    ?.let { pos -> chapter.getPageIndexByCharIndex(pos).takeIf { it >= 0 } ?: fallbackPageIndex }
                    ?: fallbackPageIndex
                // Stores chapter.getReadLength for the chosen page as the current character
                // offset.
                ReadBookController.durCharOffset = chapter.getReadLength(pageIndex)
                Log.d(
                    "NativeBoot",
                    "initReadBook LAYOUT: applied initial pageIdx=$pageIndex " +
                        "durChapterPos=${ReadBookController.durCharOffset}",
                )
            }
            Log.d("NativeBoot", "initReadBook LAYOUT: ReadBook.curChapter assigned, calling readView.upContent()")
            // The content is refreshed only after the chapter and offset above are set on the
            // controller.
            readView.upContent()
            readView.refresh()
            logOpenStage(openStartedAt, "up_content_done")
            Log.d("NativeBoot", "initReadBook LAYOUT: readView.upContent() returned — page should now render")
            // Highlights and TTS marks are reapplied after upContent, once the new chapter is
            // current.
            fragment.reapplyHighlightDecorationsForCurrentChapter()
            fragment.reapplyTtsUtteranceOnCurrentChapter()
            fragment.reapplyTtsTokenOnCurrentChapter()

            readView.refresh()
            readView.refresh()

            // The listener below reads the locator emitted here, so this call must come first.
            fragment.emitCurrentLocator()
            fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
            fragment.preloadForPaginationMode(chapterIndex)
        }

        /**
         * Renders the page holding the start position on the view thread while the rest of the
         * chapter is still being laid out.
         */
        fun handlePageCompleted(
            fragment: NativeNavigatorFragment,
            readView: ReadView,
            book: Book,
            chapterIndex: Int,
            chapter: TextChapter,
            pageIndex: Int,
            pageStartPos: Int,
            visibleStartProgression: Double,
            initialPartialContentRendered: Ref.BooleanRef,
            openStartedAt: Long,
            pendingInit: Locator?,
        ) {
            // Does nothing if a different book is now open or if the partial render has already
            // run.
            if (ReadBookController.book?.bookUrl != book.bookUrl || initialPartialContentRendered.element) {
                return
            }
            if (!NativeNavigatorFragment.isInitialChapterCallbackCurrent(
                    chapterIndex,
                    ReadBookController.durChapterIndex,
                )
            ) {
                Log.w(
                    "NativeBoot",
                    "initReadBook PARTIAL: stale callback dropped - chapter moved " +
                        "(was=$chapterIndex now=${ReadBookController.durChapterIndex})",
                )
                return
            }
            ReadBookController.setCurrentChapter(chapter)
            // Places the reader at the start of the matched page, not at the exact target
            // character.
            ReadBookController.durCharOffset = pageStartPos
            // Only a positive progression allows estimating the chapter's total pages from the
            // page reached so far. At progression 0, no estimate is recorded and the listener is
            // not notified.
            val estimatedChapterPages = if (visibleStartProgression > 0.0) {
                NativeNavigatorFragment.estimatedRestoredChapterPageCount(
                    pageIndex,
                    visibleStartProgression,
                    chapter.pageSize,
                ).also { fragment.recordChapterPages(chapterIndex, it, false) }
            } else {
                null
            }
            readView.upContent()
            readView.refresh()
            // The listener hears about the page only when an estimate was recorded, and it
            // receives the pending locator in preference to the current one.
            if (estimatedChapterPages != null) {
                fragment.paginationListener?.onPageChanged(pendingInit ?: fragment._currentLocator.value)
            }
            // Set only after rendering. handleLayoutCompleted reads this flag to skip choosing the
            // start page again.
            initialPartialContentRendered.element = true
            logOpenStage(
                openStartedAt,
                "partial_content_done",
                "pageIndex=$pageIndex estimatedChapterPages=${estimatedChapterPages ?: "pending"}",
            )
        }
    }
}
