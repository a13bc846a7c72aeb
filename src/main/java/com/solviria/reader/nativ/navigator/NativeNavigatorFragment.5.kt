package com.solviria.reader.nativ.navigator

import android.os.Looper
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutListener
import details.DetailsOpenState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.h_2
import app.readbook.ReadBookController

/**
 * NativeNavigatorFragment — 原生 Fragment Host（保留 r2 Navigator 接口），
 * 内部由 legado 的 ReadView 负责排版与渲染。
 */
class NativeNavigatorFragment :
    NavigatorFragment(),
    h_2,
    org.readium.r2.navigator.a_2 {

    internal var readView: ReadView? = null
    internal var currentBook: Book? = null
    internal var allChapters: List<BookChapter>? = null
    internal val stablePageCountController = StablePageCountController()

    /** 不显示的空章节下标，跳章时绕过。 */
    internal var hiddenEmptyChapterIndices: Set<Int> = emptySet()

    // ── 菜单点击回调 ──────────────────────────────────────────────────────
    private var onMenuToggleRequested: (() -> Unit)? = null

    // ── 预加载状态 ──────────────────────────────────────────────────────────
    internal var lookaheadNextChapter: TextChapter? = null
    /**
     * -1 means no lookahead chapter is held.
     */
    internal var lookaheadIndex = -1
    internal var shortBookExactPaginationJob: Job? = null
    /**
     * -1 until an exact pagination job has been started.
     */
    internal var shortBookExactPaginationCenterIndex = -1
    internal var shortBookExactPaginationEnabled = false

    /** 触摸拦截层截获点击后，转发为菜单切换。 */
    private fun onTouchIntercepted() {
        Log.d("NativeBoot", "TouchInterceptingFrameLayout onIntercepted → onMenuToggleRequested")
        onMenuToggleRequested?.invoke()
    }

    /** 折叠块（details）开合后重新排版；非主线程时投递到 view。 */
    private fun onDetailsToggled(view: View, chapterIdx: Int, detailsIdx: Int, defaultOpen: Boolean) {
        Log.d(
            "NativeBoot",
            "details toggled chapterIdx=$chapterIdx detailsIdx=$detailsIdx defaultOpen=$defaultOpen → nowOpen=" +
                DetailsOpenState.isOpen(chapterIdx, detailsIdx, defaultOpen)
        )
        // Relayout must run on the main thread. Calls from other threads are posted to the view's
        // queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyStyleAndRefresh()
        } else {
            view.post { applyStyleAndRefresh() }
        }
    }

    /** 当前章节已排好时原地定位，否则重新打开目标章节。 */
    private fun openResolvedPosition(chapterIndex: Int, chapterPos: Int) {
        val chapter = ReadBookController.curTextChapter
        // In-place repositioning only works when the target is the current chapter and it is
        // already laid out.
        if (chapterIndex == ReadBookController.durChapterIndex && chapter != null) {
            // Negative positions are clamped to the chapter start.
            ReadBookController.durChapterPos = chapterPos.coerceAtLeast(0)
            chapter.pendingLandAtLastPage = false
            ReadBookController.callBack?.upContent()
        } else {
            ReadBookController.openChapter(chapterIndex, chapterPos)
        }
    }

    private fun paintHighlightOnChapter(
        tc: TextChapter,
        chapterPos: Int,
        length: Int,
        tint: Int,
        isNote: Boolean,
        decorationId: String?
    ) {
        // An empty or negative length paints nothing. The same rule applies to the TTS painters
        // below.
        if (length <= 0) return
        val end = chapterPos + length
        for (page in tc.pagesSnapshot()) {
            for (line in page.lines) {
                val lineStart = line.chapterPosition
                // A line is touched when its range lineStart until lineStart + charSize overlaps
                // chapterPos until end. With chapterPos 10 and length 5 (end 15), a line at 12
                // with 8 chars overlaps, and a line starting at 15 does not.
                if (lineStart + line.charSize > chapterPos && lineStart < end) {
                    val indentSize = line.indentSize
                    line.columns.forEachIndexed { index, column ->
                        if (column is TextColumn && index >= indentSize) {
                            val columnPos = resolveTextColumnChapterPosition(line, index)
                            if (columnPos >= chapterPos && columnPos < end) {
                                column.highlightTint = tint
                                column.isHighlightNote = isNote
                                column.highlightDecorationId = decorationId
                                // 已是高亮时先复位再置位，保证样式变化被重新应用
                                if (!column.isHighlightDecoration) {
                                    column.isHighlightDecoration = true
                                } else {
                                    column.isHighlightDecoration = false
                                    column.isHighlightDecoration = true
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun paintTtsTokenOnChapter(tc: TextChapter, chapterPos: Int, length: Int, tint: Int) {
        if (length <= 0) return
        val end = chapterPos + length
        for (page in tc.pagesSnapshot()) {
            for (line in page.lines) {
                val lineStart = line.chapterPosition
                if (lineStart + line.charSize > chapterPos && lineStart < end) {
                    // These painters only set marks on matching columns. They never clear marks on
                    // columns outside the range.
                    for (column in TtsColumnRangeMapper.matchingColumns(line, chapterPos, end)) {
                        column.ttsTokenTint = tint
                        column.isTtsToken = true
                    }
                }
            }
        }
    }

    private fun paintTtsUtteranceOnChapter(tc: TextChapter, chapterPos: Int, length: Int, tint: Int) {
        if (length <= 0) return
        val end = chapterPos + length
        for (page in tc.pagesSnapshot()) {
            for (line in page.lines) {
                val lineStart = line.chapterPosition
                if (lineStart + line.charSize > chapterPos && lineStart < end) {
                    for (column in TtsColumnRangeMapper.matchingColumns(line, chapterPos, end)) {
                        column.ttsUtteranceTint = tint
                        column.isTtsUtterance = true
                    }
                }
            }
        }
    }

    private suspend fun persistReadRecord() {
        // Saving reading time is done on the IO dispatcher, off the main thread.
        withContext(Dispatchers.IO) {
            ReadBookController.upReadTime()
        }
    }

    /** 预排当前章、前后可见章，以及 centerIndex + 2 的前瞻章。 */
    internal fun preloadAdjacentChapters(centerIndex: Int) {
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val rv = readView ?: return
        val nextIdx = nextVisibleChapterIndex(centerIndex, chapters.size, hiddenEmptyChapterIndices)
        // Hand the lookahead over only when it sits exactly at the next visible index, the next
        // slot is still empty, and the controller holds the same book.
        if (lookaheadNextChapter != null &&
            nextIdx != null && lookaheadIndex == nextIdx &&
            ReadBookController.nextTextChapter == null &&
            ReadBookController.book?.bookUrl == book.bookUrl
        ) {
            // 前瞻章正好成为下一章：直接接管，免去重新排版
            val lookahead = lookaheadNextChapter!!
            ReadBookController.nextTextChapter = lookahead
            // Page counts are recorded as at least 1, even when a layout produced no pages.
            recordChapterPages(lookahead.position, lookahead.pageSize.coerceAtLeast(1), lookahead.isCompleted)
            rv.upContent(1)
            lookaheadNextChapter = null
            lookaheadIndex = -1
        } else if (lookaheadIndex != -1 && (nextIdx == null || lookaheadIndex != nextIdx)) {
            lookaheadNextChapter = null
            lookaheadIndex = -1
        }

        if (centerIndex >= 0 && centerIndex < chapters.size && ReadBookController.curTextChapter == null) {
            lifecycleScope.launch(Dispatchers.IO) {
                val chapter = layoutChapter(book, chapters, centerIndex) ?: return@launch
                chapter.setProgressListener(object : LayoutListener {
                    override fun onLayoutCompleted() {
                        rv.post {
                            // Layout finishes asynchronously; the result is discarded if the
                            // controller switched books in the meantime.
                            if (ReadBookController.book?.bookUrl != book.bookUrl) return@post
                            recordChapterPages(centerIndex, chapter.pageSize.coerceAtLeast(1), chapter.isCompleted)
                            // Page count is recorded either way, but the slot is filled only if it
                            // is still empty and the reader is still centered on this chapter.
                            if (ReadBookController.curTextChapter == null &&
                                ReadBookController.durChapterIndex == centerIndex
                            ) {
                                ReadBookController.curTextChapter = chapter
                                rv.upContent()
                            }
                        }
                    }
                })
            }
        }

        if (nextIdx != null && ReadBookController.nextTextChapter == null) {
            lifecycleScope.launch(Dispatchers.IO) {
                val chapter = layoutChapter(book, chapters, nextIdx) ?: return@launch
                chapter.setProgressListener(object : LayoutListener {
                    override fun onLayoutCompleted() {
                        rv.post {
                            if (ReadBookController.book?.bookUrl != book.bookUrl) return@post
                            recordChapterPages(nextIdx, chapter.pageSize.coerceAtLeast(1), chapter.isCompleted)
                            if (ReadBookController.nextTextChapter == null &&
                                ReadBookController.durChapterIndex == centerIndex
                            ) {
                                ReadBookController.nextTextChapter = chapter
                                rv.upContent(1)
                            }
                        }
                    }
                })
            }
        }

        val prevIdx = previousVisibleChapterIndex(centerIndex, chapters.size, hiddenEmptyChapterIndices)
        if (prevIdx != null && ReadBookController.prevTextChapter == null) {
            lifecycleScope.launch(Dispatchers.IO) {
                val chapter = layoutChapter(book, chapters, prevIdx) ?: return@launch
                chapter.setProgressListener(object : LayoutListener {
                    override fun onLayoutCompleted() {
                        rv.post {
                            if (ReadBookController.book?.bookUrl != book.bookUrl) return@post
                            recordChapterPages(prevIdx, chapter.pageSize.coerceAtLeast(1), chapter.isCompleted)
                            if (ReadBookController.prevTextChapter == null &&
                                ReadBookController.durChapterIndex == centerIndex
                            ) {
                                ReadBookController.prevTextChapter = chapter
                                rv.upContent(-1)
                            }
                        }
                    }
                })
            }
        }

        // This index is centerIndex + 2 without skipping hidden chapters, so it can miss the next
        // visible index later and be discarded above.
        val lookaheadIdx = centerIndex + 2
        if (lookaheadIdx < chapters.size && lookaheadIndex != lookaheadIdx) {
            lifecycleScope.launch(Dispatchers.IO) {
                val chapter = layoutChapter(book, chapters, lookaheadIdx) ?: return@launch
                chapter.setProgressListener(object : LayoutListener {
                    override fun onLayoutCompleted() {
                        rv.post {
                            if (ReadBookController.book?.bookUrl != book.bookUrl) return@post
                            recordChapterPages(lookaheadIdx, chapter.pageSize.coerceAtLeast(1), chapter.isCompleted)
                            // Stored whatever the current chapter is now. Whether it gets used is
                            // decided on the next preload call.
                            lookaheadNextChapter = chapter
                            lookaheadIndex = lookaheadIdx
                        }
                    }
                })
            }
        }
    }

    internal fun preloadForPaginationMode(centerIndex: Int) {
        if (shortBookExactPaginationEnabled) {
            val job = shortBookExactPaginationJob
            // A running exact job is cancelled only when the center changed. With the same center
            // it keeps running and the guard below returns.
            if (job != null && job.isActive && shortBookExactPaginationCenterIndex != centerIndex) {
                shortBookExactPaginationJob?.cancel()
                shortBookExactPaginationJob = null
            }
            preloadShortBookExactly(centerIndex)
        } else {
            preloadAdjacentChapters(centerIndex)
        }
    }

    /** 短书精确分页：按策略给出的顺序逐章排版，得到准确页数。 */
    private fun preloadShortBookExactly(centerIndex: Int) {
        val job = shortBookExactPaginationJob
        // At most one exact pagination job runs at a time.
        if (job != null && job.isActive) return
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val rv = readView ?: return
        // Chapters whose page count is already exact are passed to the policy. Insertion order is
        // kept.
        val exactChapters = chapters.indices.filterTo(LinkedHashSet()) {
            stablePageCountController.isChapterPageExact(it)
        }
        // 已知页数但尚未装入阅读器的相邻章节
        val countedNeighbours = buildSet {
            val prevIdx = previousVisibleChapterIndex(centerIndex, chapters.size, hiddenEmptyChapterIndices)
            if (prevIdx != null && ReadBookController.prevTextChapter == null &&
                stablePageCountController.chapterPageCount(prevIdx) > 0
            ) {
                add(prevIdx)
            }
            val nextIdx = nextVisibleChapterIndex(centerIndex, chapters.size, hiddenEmptyChapterIndices)
            if (nextIdx != null && ReadBookController.nextTextChapter == null &&
                stablePageCountController.chapterPageCount(nextIdx) > 0
            ) {
                add(nextIdx)
            }
        }
        val order = ShortBookExactPaginationPolicy.chapterLayoutOrder(
            chapters.size,
            centerIndex,
            exactChapters,
            countedNeighbours
        )
        // Set before launch so the next call can tell whether the center moved.
        shortBookExactPaginationCenterIndex = centerIndex
        shortBookExactPaginationJob = lifecycleScope.launch(Dispatchers.IO) {
            for (index in order) {
                // Cancellation is checked between chapters, so a cancel stops the job before the
                // next chapter is laid out.
                ensureActive()
                // A chapter that fails to lay out is skipped, and the rest still run.
                val chapter = layoutChapter(book, chapters, index) ?: continue
                withContext(Dispatchers.Main) {
                    recordChapterPages(index, chapter.pageSize.coerceAtLeast(1), chapter.isCompleted)
                }
            }
            withContext(Dispatchers.Main) {
                // Refresh only if the reader is still on the chapter this job was centered on.
                if (ReadBookController.durChapterIndex == centerIndex) {
                    rv.upContent()
                }
            }
        }
    }
}
