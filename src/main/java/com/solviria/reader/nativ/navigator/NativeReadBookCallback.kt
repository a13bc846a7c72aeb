/*
 * Maps ReadBookController callbacks onto the fragment and its ReadView. A chapter-list load or a
 * page change publishes the current locator to the pagination listener. A content update is posted
 * to the view, followed by one replay of pending TTS highlights. After a page move, highlight
 * decorations are replayed if the chapter's applied revision is stale. Several callbacks are left
 * empty.
 */
package com.solviria.reader.nativ.navigator

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookProgress
import app.readbook.ReadBookController

//: 控制器回调，映射到UI
class NativeReadBookCallback internal constructor(private val fragment: NativeNavigatorFragment) : ReadBookController.CallBack {
    override fun loadChapterList(book: Book) {
        Log.d("NativeBoot", "ReadBook.callback.loadChapterList durChapterIndex=${ReadBookController.durChapterIndex}")
        // Relays out the current chapter and its neighbours before the locator is published.
        fragment.relayoutCurrentAndAdjacent()
        fragment.emitCurrentLocator()
        fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
    }

    override fun pageChanged() {
        fragment.emitCurrentLocator()
        fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
    }

    override fun contentLoadFinish() {
    }

    override fun upContent(relativePosition: Int, resetPageOffset: Boolean, success: (() -> Unit)?) {
        Log.d("NativeBoot", "ReadBook.callback.upContent relPos=$relativePosition resetOffset=$resetPageOffset durChapterIndex=${ReadBookController.durChapterIndex}")
        // Without a view, the update is dropped and the success callback is never invoked.
        val readView = fragment.readView ?: return
        readView.post {
            readView.upContent(relativePosition, resetPageOffset)
            success?.invoke()
            //: 有待重放的 TTS 高亮时，对未刚写入的那一类重放一次；有变化才刷新
            if (fragment.pendingTtsUtterance.isNotEmpty() || fragment.pendingTtsToken.isNotEmpty()) {
                // A fresh flag means that highlight type was just written, so its replay is
                // skipped this pass. Both flags are reset, so the next pass replays whatever is
                // still pending.
                val utteranceFresh = fragment.ttsUtteranceFresh
                fragment.ttsUtteranceFresh = false
                val tokenFresh = fragment.ttsTokenFresh
                fragment.ttsTokenFresh = false
                val utteranceReapplied = !utteranceFresh && fragment.pendingTtsUtterance.isNotEmpty() &&
                    fragment.reapplyTtsUtteranceOnCurrentChapter()
                val tokenReapplied = !tokenFresh && fragment.pendingTtsToken.isNotEmpty() &&
                    fragment.reapplyTtsTokenOnCurrentChapter()
                if (utteranceReapplied || tokenReapplied) {
                    readView.upContent()
                    readView.refresh(resetPageOffset = false)
                }
            }
            val no = ReadBookController
            if (no.isPageMoved) {
                // Reset here, so the highlight revision check runs once per page move.
                no.isPageMoved = false
                //: 翻页后若本章高亮版本已过期，则重放高亮并在有高亮时刷新
                val chapter = no.curChapter
                if (chapter != null && fragment.pendingHighlightDecorations.isNotEmpty()) {
                    val appliedRevision = fragment.appliedHighlightDecorationRevisions[chapter]
                    // A chapter with no entry yields null, which differs from any current
                    // revision, so its decorations are reapplied.
                    if (appliedRevision != fragment.highlightDecorationRevision) {
                        val hadBefore = fragment.hasHighlightDecoration(chapter)
                        fragment.reapplyHighlightDecorationsOnChapter(chapter)
                        // Also redraws when decorations existed before but are gone after
                        // reapplying.
                        if (hadBefore || fragment.hasHighlightDecoration(chapter)) {
                            readView.upContent()
                            readView.refresh(resetPageOffset = false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns once the work is queued on the view, not after the view has been updated.
     */
    override suspend fun upContentAwait(relativePosition: Int, resetPageOffset: Boolean, success: (() -> Unit)?) =
        upContent(relativePosition, resetPageOffset, success)

    override fun upPageAnim(upRecorder: Boolean) {
        fragment.readView?.upPageAnim(upRecorder)
    }

    override fun notifyBookChanged() {
        val ds = ReadBookController
        Log.d("NativeBoot", "ReadBook.callback.notifyBookChanged durChapterIndex=${ds.durChapterIndex} prevNull=${ds.prevChapter == null} nextNull=${ds.nextChapter == null}")
        //: 记下当前章序号，回调执行时若章节已变则放弃
        val gen = ds.durChapterIndex
        fragment.readView?.postOnAnimation {
            if (ReadBookController.durChapterIndex != gen) return@postOnAnimation
            fragment.emitCurrentLocator()
            fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
            // A second check after 240 ms skips the preload if the chapter changed in the
            // meantime.
            fragment.readView?.postDelayed({
                if (ReadBookController.durChapterIndex == gen) {
                    fragment.preloadForPaginationMode(gen)
                }
            }, 240)
        }
    }

    /**
     * Intentionally empty, like the other no-op callbacks below.
     */
    override fun upMenuView() {
    }

    override fun cancelSelect() {
    }

    override fun sureNewProgress(progress: BookProgress) {
    }

    override fun onLayoutException(e: Throwable) {
    }

    override fun onLayoutCompleted() {
    }
}
