/*
 * Holds the reader's navigation state in one process-wide object: the open book, a window of
 * previous, current and next chapters, the current chapter index and a character offset inside the
 * current chapter. Page moves turn a page index into a character offset through the current
 * chapter, and the shown page is worked back out of that offset by durPageIndex. Chapter moves
 * shift the window one slot and leave the vacated slot null. After each move the bound callback is
 * asked to redraw, and chapter moves also call notifyBookChanged; with no callback bound the state
 * still changes, silently.
 */
package app.readbook

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookProgress
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutListener
import palette.ColorPalette
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object ReadBookController : CoroutineScope {

    var book: Book? = null
    var prevChapter: TextChapter? = null
    var curChapter: TextChapter? = null
    var nextChapter: TextChapter? = null
    var chapterTitle: String? = null
    var pageListIndex: Int = 0
    /**
     * Character position inside the current chapter; the page index is derived from it on each
     * read rather than stored.
     */
    var durCharOffset = 0
    /**
     * Index of the current chapter in the book; moves stay within 0 until chapterCount.
     */
    var durChapterIndex = 0
    var callback: ReadBookCallback? = null
    private var lastUpdateTime: Long = System.currentTimeMillis()
    var chapterCount = 0

    /** Chapter count the pagination works with; starts equal to [chapterCount]. */
    var simulatedChapterSize = 0

    var isPageMoved = false

    /**
     * 首次加载
     */
    private var firstLoad: Boolean = true

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; work runs on the
     * main thread.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main


    /**
     * Maps -1, 0 and 1 to the previous, current and next slot; any other offset gives null.
     */
    fun getChapterAt(offset: Int): TextChapter? {
        return when (offset) {
            -1 -> prevChapter
            0 -> curChapter
            1 -> nextChapter
            else -> null
        }
    }

    fun bindCallback(callBack: CallBack) {
        callback = callBack
    }

    fun setCurrentChapter(chapter: TextChapter?) {
        curChapter = chapter
    }

    fun clearChapters() {
        prevChapter = null
        curChapter = null
        nextChapter = null
    }

    /**
     * Unlike moveToPage, this sets the offset without a redraw; it also cancels a last-page
     * landing left pending by movePrevChapter.
     */
    fun applyPageIndex(index: Int) {
        curChapter?.let { c ->
            durCharOffset = c.getReadLength(index)
        }
        curChapter?.setPendingLandAtLastPage(false)
    }

    fun moveToPage(index: Int, success: (() -> Unit)? = null) {
        durCharOffset = curChapter?.getReadLength(index) ?: 0
        curChapter?.setPendingLandAtLastPage(false)
        callback?.upContent()
        success?.invoke()
    }

    fun syncProgress(
        newProgressAction: ((BookProgress) -> Unit)?,
        uploadSuccessAction: (() -> Unit)?,
        syncSuccessAction: (() -> Unit)?,
    ) {
        syncSuccessAction?.invoke()
    }

    /**
     * 获取当前阅读的页面的翻页动画类型
     */
    fun getPageAnimType(): Int {
        // Falls back to the palette default both when no book is open and when the book has no
        // animation of its own.
        val book = ReadBookController.book ?: return ColorPalette.getDefaultPageAnim()
        return book.getPageAnimOrNull() ?: ColorPalette.getDefaultPageAnim()
    }

    /**
     * 当前应停留阅读的页下标
     */
    val durPageIndex: Int
        get() {
            // With no current chapter the page index is 0.
            return curChapter?.getPageIndexByCharIndex(durCharOffset) ?: 0
        }

    fun moveNextChapter(upContent: Boolean, upContentInPlace: Boolean = true): Boolean {
        // Uses the loaded next chapter's position, else the index after the current one.
        val nextIndex = nextChapter?.position ?: (durChapterIndex + 1)
        // Example: durChapterIndex 4 with chapterCount 5 gives nextIndex 5, which is not below 5,
        // so it returns false and nothing moves; a loaded next chapter whose position is not after
        // the current one is refused too.
        if (nextIndex >= chapterCount || durChapterIndex + 1 > nextIndex) return false
        durChapterIndex = nextIndex
        durCharOffset = 0
        prevChapter = curChapter
        curChapter = nextChapter
        // The next slot is left empty; nothing here loads it again.
        nextChapter = null
        isPageMoved = true
        if (upContent) callback?.upContent(0, upContentInPlace)
        callback?.notifyBookChanged()
        return true
    }

    /**
     * 向下翻页
     */
    fun moveNextPage(): Boolean {
        var hasNext = true
        val pageIndex = durPageIndex
        // Example: a chapter of 3 pages on page 2 fails 3 < 3 and moves to the next chapter; with
        // no current chapter the page size is 0, so it also tries the next chapter.
        if (pageIndex + 1 < (curChapter?.getPageSize() ?: 0)) {
            durCharOffset = curChapter?.getReadLength(pageIndex + 1) ?: 0
            curChapter?.setPendingLandAtLastPage(false)
            callback?.upContent()
        } else {
            hasNext = moveNextChapter(true, true)
        }
        return hasNext
    }

    fun movePrevChapter(upContent: Boolean, toLast: Boolean = true, upContentInPlace: Boolean = true): Boolean {
        val prevIndex = prevChapter?.position ?: (durChapterIndex - 1)
        // Example: on chapter 0 the candidate is -1, so it returns false; a loaded previous
        // chapter positioned at or after the current one is refused.
        if (prevIndex < 0 || prevIndex >= durChapterIndex) return false
        durChapterIndex = prevIndex
        nextChapter = curChapter
        curChapter = prevChapter
        prevChapter = null
        // When toLast is true the offset comes from getLastReadLength instead of 0, so the reader
        // lands at the chapter's end.
        durCharOffset = if (toLast) (curChapter?.getLastReadLength() ?: 0) else 0
        isPageMoved = true
        // A chapter that reports it is not completed is flagged so its last-page landing stays
        // pending; page moves clear that flag again.
        if (toLast) {
            curChapter?.let { c ->
                if (!c.isCompleted()) {
                    c.setPendingLandAtLastPage(true)
                }
            }
        }
        if (upContent) callback?.upContent(0, upContentInPlace)
        callback?.notifyBookChanged()
        return true
    }

    fun movePrevPage(): Boolean {
        var hasPrev = true
        val pageIndex = durPageIndex
        // On page 0 it steps to the previous chapter, landing on that chapter's last page.
        if (pageIndex - 1 >= 0) {
            durCharOffset = curChapter?.getReadLength(pageIndex - 1) ?: 0
            curChapter?.setPendingLandAtLastPage(false)
            callback?.upContent()
        } else {
            hasPrev = movePrevChapter(true, true, true)
        }
        return hasPrev
    }

    fun openChapter(index: Int, durChapterPos: Int = 0, success: (() -> Unit)? = null) {
        durChapterIndex = index
        durCharOffset = durChapterPos
        clearChapters()
        // With no book the method returns here, after the index and offset were already set and
        // the window cleared, and success is not invoked.
        callback?.loadChapterList(book ?: return)
        success?.invoke()
    }

    interface ReadBookCallback : LayoutListener {
        fun loadChapterList(book: Book)
        fun upPageAnim(upRecorder: Boolean = false)
        fun notifyBookChanged()
        /**
         * Every call in the controller passes relativePosition 0.
         */
        fun upContent(relativePosition: Int = 0, resetPageOffset: Boolean = true, success: (() -> Unit)? = null)
        fun pageChanged()

        /** [pageChanged] under the navigator's name. */
        fun onPageChanged() = pageChanged()

        /** Shows the loaded pages again, keeping the page offset. */
        fun refreshPages() = upContent(0, false)
    }

    /** The open chapter's figures the header and footer show. */
    class ChapterData {
        /** The book's chapter count. */
        fun setChaptersSize(size: Int) {
            // Writes the controller's chapterCount, which bounds moveNextChapter;
            // simulatedChapterSize is left unchanged.
            chapterCount = size
        }
    }

    val curChapterData = ChapterData()

    /** The reader's status line (e.g. a loading note); null clears it. The pages are shown again. */
    var msg: String? = null
        private set

    fun upMsg(msg: String?) {
        this.msg = msg
        // Redraws with resetPageOffset false, so the page offset is kept.
        callback?.upContent(0, false)
    }

    /** A [ReadBookCallback] whose members do nothing until overridden. */
    interface CallBack : ReadBookCallback {
        override fun loadChapterList(book: Book) {}
        override fun upPageAnim(upRecorder: Boolean) {}
        override fun notifyBookChanged() {}
        override fun upContent(relativePosition: Int, resetPageOffset: Boolean, success: (() -> Unit)?) {}
        override fun pageChanged() {}
        fun contentLoadFinish() {}
        suspend fun upContentAwait(relativePosition: Int = 0, resetPageOffset: Boolean = true, success: (() -> Unit)? = null) {}
        fun upMenuView() {}
        fun cancelSelect() {}
        fun sureNewProgress(progress: BookProgress) {}
    }

    // The navigator's names for the moves above.
    fun setPageIndex(index: Int) = moveToPage(index)

    fun setDurChapterPos(chapterPos: Int) {
        // Sets only the offset: no redraw, and a pending last-page landing stays set.
        durCharOffset = chapterPos
    }

    /**
     * moveToChapter and jumpToChapter both go through openChapter, so each drops the loaded
     * chapter window.
     */
    fun moveToChapter(index: Int, chapterPos: Int = 0) = openChapter(index, chapterPos)

    fun jumpToChapter(index: Int, chapterPos: Int = 0) = openChapter(index, chapterPos)

    fun moveToNextPage(): Boolean = moveNextPage()

    /**
     * upContentInPlace keeps its default of true.
     */
    fun moveToPrevChapter(upContent: Boolean, toLast: Boolean = true): Boolean = movePrevChapter(upContent, toLast)

    /** Adds the time read since the last call to the open book's reading record. */
    suspend fun upReadTime() {
        val now = System.currentTimeMillis()
        // Time is in milliseconds since the previous call, or since the object was first used.
        val elapsed = now - lastUpdateTime
        lastUpdateTime = now
        // The clock is advanced before this check, so time passed while no named book is open is
        // dropped.
        val name = book?.name?.takeIf { it.isNotEmpty() } ?: return
        val dao = state.AppState.readRecordDao
        // Adds to the stored total: a stored 60000 ms plus 5000 ms elapsed writes 65000 with now
        // as the last read time.
        dao.insert(com.solviria.reader.nativ.legado.data.entities.ReadRecord(name, (dao.getReadTime(name) ?: 0) + elapsed, now))
    }
}
