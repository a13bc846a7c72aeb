/*
 * Receives the result of relaying out the current chapter and applies it on the view's thread.
 * Both callbacks read the chapter and its index from shared Ref holders at the moment the posted
 * task runs. Both drop the result if a newer relayout generation has started or the controller
 * holds a different book. Otherwise the chapter becomes the controller's curChapter. On success,
 * pending jump targets are consumed in a fixed order, so a later target's moveToPage overrides an
 * earlier one; the view is then redrawn with decorations and the locator is published. On failure,
 * the chapter is still installed with at least one page, and exact short-book pagination is
 * abandoned.
 */
package com.solviria.reader.nativ.navigator

import android.util.Log
import anchor.AnchorTable
import appstate.AppState
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutListener
import com.solviria.reader.nativ.link.LinkType
import kotlin.jvm.internal.Ref
import app.readbook.ReadBookController

/**
 * 当前章 relayout 完成或失败后，在主线程写回页数与 curChapter，消化各类待跳转位置，
 * 刷新视图并通知分页变化。
 */
class CurrentChapterRelayoutListener internal constructor(
    private val view: ReadView,
    private val generation: Long,
    private val fragment: NativeNavigatorFragment,
    private val book: Book,
    private val tcRef: Ref.ObjectRef<TextChapter>,
    private val centerIndexRef: Ref.IntRef,
    private val chapters: List<BookChapter>,
) : LayoutListener {

    override fun onLayoutCompleted() {
        view.post {
            // Read inside the posted task, so the values the Ref holders contain when it runs are
            // used, not those present when layout finished.
            val tc = tcRef.element
            val centerIndex = centerIndexRef.element
            // A mismatch means a later relayout was started after this listener was built; that
            // relayout owns the fragment state, so this result is discarded.
            if (generation != fragment.currentChapterRelayoutGeneration.get()) return@post
            val readBookStillCurrent = ReadBookController
            if (readBookStillCurrent.book?.bookUrl != book.bookUrl) return@post
            // Identity check: the field is cleared only if it still refers to this exact chapter
            // object, never one installed by another relayout.
            if (fragment.currentChapterRelayout === tc) fragment.currentChapterRelayout = null
            fragment.recordChapterPages(centerIndex, tc.pageSize)
            fragment.enforceShortBookPageBudget(tc.pageSize, chapters.size)
            readBookStillCurrent.curChapter = tc
            fragment.finalizePendingLandAtLastPage(tc)
            var pendingPageDisplayRestored = false

            fragment.pendingChapterProgression?.let { progression ->
                if (tc.pageSize > 0) {
                    // Example: progression 0.5 with 7 pages gives 3.5, truncated to page 3;
                    // progression 1.0 gives 7, clamped to 6. With zero pages the pending value
                    // stays for a later layout.
                    val targetPage = (progression * tc.pageSize).toInt().coerceIn(0, tc.pageSize - 1)
                    readBookStillCurrent.moveToPage(targetPage)
                    fragment.pendingChapterProgression = null
                }
            }
            fragment.pendingChapterPageOffset?.let { pageOffset ->
                if (tc.pageSize > 0) {
                    // An offset of 10 in a 4-page chapter clamps to page 3. This is the only
                    // branch that sets the flag used to end the page-display interaction below.
                    val targetPage = pageOffset.coerceIn(0, tc.pageSize - 1)
                    readBookStillCurrent.moveToPage(targetPage)
                    fragment.pendingChapterPageOffset = null
                    pendingPageDisplayRestored = true
                    fragment.stablePageCountController.settleSeek(centerIndex, targetPage)
                }
            }
            fragment.pendingHighlightJumpLocator?.let { locator ->
                val charIndex = fragment.locateHighlightInChapter(tc.content, locator, tc.position)
                // A negative index means the highlight was not found; no move happens, but unlike
                // the other targets the pending locator is cleared regardless of page count.
                if (charIndex >= 0) {
                    val pageIndex = tc.getPageIndexByCharIndex(charIndex)
                    readBookStillCurrent.moveToPage(pageIndex)
                }
                fragment.pendingHighlightJumpLocator = null
            }
            fragment.pendingCharOffsetJump?.let { pending ->
                if (tc.pageSize > 0) {
                    val pageIndex = tc.getPageIndexByCharIndex(pending)
                    // A negative page index falls back to the first page.
                    readBookStillCurrent.moveToPage(if (pageIndex >= 0) pageIndex else 0)
                    fragment.pendingCharOffsetJump = null
                }
            }
            fragment.pendingTocFragment?.let { tocFragment ->
                if (tc.pageSize > 0) {
                    // Resolved as an internal "#fragment" link. The move happens only if it lands
                    // in this same chapter; otherwise the fragment is dropped without moving.
                    val anchorHit = AppState.anchorTable
                        ?.resolve(centerIndex, "#$tocFragment", LinkType.Internal)
                    if (anchorHit is AnchorTable.Resolution.ResolvedLocation
                        && anchorHit.chapterIndex == centerIndex
                    ) {
                        val pageIndex = tc.getPageIndexByCharIndex(anchorHit.charIndex)
                        readBookStillCurrent.moveToPage(if (pageIndex >= 0) pageIndex else 0)
                    }
                    fragment.pendingTocFragment = null
                }
            }
            fragment.pendingSearchHighlight?.let { pending ->
                if (pending.chapterIndex == centerIndex) {
                    fragment.applySearchHighlightToCurrentChapter(
                        pending.query, pending.textBefore, pending.ordinalInHref, pending.charOffsetInChapter,
                    )
                    fragment.pendingSearchHighlight = null
                }
            }

            // The first refresh shows the new page. The highlight and TTS decorations reapplied
            // next are then pushed by upContent and the second refresh.
            view.refresh()
            fragment.reapplyHighlightDecorationsForCurrentChapter()
            fragment.reapplyTtsUtteranceOnCurrentChapter()
            fragment.reapplyTtsTokenOnCurrentChapter()
            view.upContent()
            view.refresh()
            fragment.preloadForPaginationMode(centerIndex)
            fragment.emitCurrentLocator()
            // Passes the locator value that emitCurrentLocator just produced.
            fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
            //: 恢复了待定页偏移时结束交互，页数有变化则通知
            if (pendingPageDisplayRestored && fragment.stablePageCountController.endInteraction()) {
                fragment._pageCountUpdates.tryEmit(Unit)
            }
        }
    }

    /**
     * Logged immediately, but state changes are posted to the view thread behind the same
     * generation and book checks as the success path.
     */
    override fun onLayoutException(e: Throwable) {
        Log.e("NativeBoot", "relayoutCurrent: chapter[${centerIndexRef.element}] onLayoutException", e)
        view.post {
            val tc = tcRef.element
            val centerIndex = centerIndexRef.element
            if (generation != fragment.currentChapterRelayoutGeneration.get()) return@post
            val readBookStillCurrent = ReadBookController
            if (readBookStillCurrent.book?.bookUrl != book.bookUrl) return@post
            if (fragment.currentChapterRelayout === tc) fragment.currentChapterRelayout = null
            // The chapter is marked completed and installed even though layout failed, so reading
            // can continue on what was produced.
            tc.completed = true
            readBookStillCurrent.curChapter = tc
            // A page count of 0 is recorded as 1, so the chapter never counts as empty.
            fragment.recordChapterPages(centerIndex, tc.pageSize.coerceAtLeast(1))
            fragment.fallBackFromShortBookExactPagination("current chapter relayout exception")
            // No target page was settled, so the interaction is cancelled rather than ended.
            if (fragment.pendingChapterPageOffset != null) {
                fragment.pendingChapterPageOffset = null
                fragment.cancelPageDisplayInteraction()
            }
            view.refresh()
            // Preloads adjacent chapters here, instead of the pagination-mode preload used on
            // success.
            fragment.preloadAdjacentChapters(centerIndex)
            fragment.emitCurrentLocator()
            fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
        }
    }
}
