package com.solviria.reader.nativ.legado.ui.book.read.page

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import app.readbook.ReadBookController
import com.solviria.reader.nativ.legado.data.entities.BookProgress
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.SearchResultAdapter
import delegate.PageDelegate
import mn.ReaderStateProvider
import pagedelegate.AnimatedPageDelegate

/**
 * The reading view: the previous, current and next pages of [ReadBookController]'s chapters, turned
 * by a [PageDelegate] on touch. The host activity, when it is a [Callback], hears of taps and turns.
 */
class ReadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), ReaderStateProvider {

    interface Callback {
        fun onScrollEnd()
        fun onPause()
        fun onMenuShow()
        fun onMenuHide()
        fun onCenterTap()
        fun onPageFlip()
        fun onProgressChanged(progress: BookProgress)
        fun onLoadStart()
        fun onRefresh()
        fun onSearch(searchWord: String)

        // The taps and page events that the reader page answers (none by default).
        fun onLeftAreaTap() {}
        fun onRightAreaTap() {}
        fun onPageScrollEnd() = onScrollEnd()
        fun onPageRefresh() = onRefresh()
        fun onDismiss() {}
        fun refreshReader() {}
    }

    val callback: Callback? get() = context as? Callback

    val prevPage = PageView(context)
    val curPage = PageView(context)
    val nextPage = PageView(context)
    val pageFactory = SearchResultAdapter(this)
    var pageDelegate: PageDelegate? = null
        private set
    val defaultAnimationSpeed = 300
    var textSelected = false
    /** Chapter index and chapter offset being read aloud. */
    var readAloudPos: Pair<Int, TextLine>? = null
    var onTextSelectionStarted: (() -> Unit)? = null
    /** The navigator's handler of a tap at a point of this view; true when it took the tap. */
    var onTap: ((Float, Float) -> Boolean)? = null

    val isScrollable: Boolean get() = ReadBookController.getPageAnimType() == SCROLL_ANIM
    val isAnimating: Boolean get() = pageDelegate?.isRunning == true

    init {
        prevPage.visibility = INVISIBLE
        nextPage.visibility = INVISIBLE
        addView(prevPage)
        addView(nextPage)
        addView(curPage)
        upPageAnim()
    }

    override val currentChapter: TextChapter? get() = ReadBookController.curChapter
    override val prevChapter: TextChapter? get() = ReadBookController.prevChapter
    override val nextChapter: TextChapter? get() = ReadBookController.nextChapter
    override val pageIndex: Int get() = ReadBookController.durPageIndex

    override fun hasNextPage(): Boolean {
        val chapter = currentChapter ?: return false
        return pageIndex + 1 < chapter.pageSize ||
            ReadBookController.durChapterIndex + 1 < ReadBookController.chapterCount
    }

    override fun hasPrevPage(): Boolean = pageIndex > 0 || ReadBookController.durChapterIndex > 0

    override fun scrollToRelativePage(relativePosition: Int, resetPageOffset: Boolean) =
        upContent(relativePosition, resetPageOffset)

    /** Picks the page delegate for the book's page animation. */
    fun upPageAnim(upRecorder: Boolean = false) {
        pageDelegate = if (ReadBookController.getPageAnimType() == NO_ANIM) {
            PageDelegate(this)
        } else {
            AnimatedPageDelegate(this)
        }
    }

    /**
     * Shows the pages again from the loaded chapters: all three for [relativePosition] 0, else only
     * the previous (-1) or next (1) one.
     */
    fun upContent(relativePosition: Int = 0, resetPageOffset: Boolean = true, invalidateIfNeeded: Boolean = true) {
        when (relativePosition) {
            -1 -> prevPage.setContent(pageFactory.prevPage, invalidateIfNeeded)
            1 -> nextPage.setContent(pageFactory.nextPage, invalidateIfNeeded)
            else -> {
                curPage.setContent(pageFactory.curPage, invalidateIfNeeded)
                prevPage.setContent(pageFactory.prevPage, invalidateIfNeeded)
                nextPage.setContent(pageFactory.nextPage, invalidateIfNeeded)
            }
        }
    }

    fun refresh(resetPageOffset: Boolean = true) = upContent(0, resetPageOffset)

    /** Redraws the pages after a style change. */
    fun upStyle() = ChapterProvider.upStyle().also { invalidateTextPage() }

    fun invalidateTextPage() {
        prevPage.contentTextView.invalidate()
        curPage.contentTextView.invalidate()
        nextPage.contentTextView.invalidate()
    }

    /** Moves one page forward or back, across chapters; false when there is none. */
    fun fillPage(forward: Boolean): Boolean {
        val moved = if (forward) ReadBookController.moveNextPage() else ReadBookController.movePrevPage()
        if (moved) {
            upContent()
            callback?.onPageFlip()
            ReadBookController.callback?.pageChanged()
        }
        return moved
    }

    /**
     * Selects the word at ([x], [y]) of the current page and asks the host (a
     * [ContentTextView.Callback]) for the selection menu; false when no text is there.
     */
    fun selectWordAt(x: Float, y: Float): Boolean {
        val text = curPage.contentTextView
        val (px, py) = x - curPage.left - text.left to y - curPage.top - text.top
        val lines = text.textPage.lines
        val line = lines.indexOfFirst { py >= it.lineTop && py < it.lineBottom }
        val column = lines.getOrNull(line)?.columns?.indexOfFirst { it.isTouch(px) } ?: -1
        if (column < 0 || text.textPage.selectWordAt(line, column) == null) return false
        textSelected = true
        text.invalidate()
        onTextSelectionStarted?.invoke()
        (context as? ContentTextView.Callback)?.run {
            onLongPress(x, y)
            showSelectionMenu()
        }
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean =
        pageDelegate?.onTouch(event) ?: super.onTouchEvent(event)

    private companion object {
        // Indices of NativeNavigatorFragment.PageAnimation.
        const val SCROLL_ANIM = 3
        const val NO_ANIM = 4
    }

    /** Puts [ColorPalette]'s background behind the pages: its picture when set, else its colour. */
    fun refreshBackground() {
        val picture = palette.ColorPalette.background
        if (picture != null) background = picture else setBackgroundColor(palette.ColorPalette.backgroundColor)
        invalidateViews()
    }

    fun invalidateViews() {
        invalidate()
        listOf(prevPage, curPage, nextPage).forEach { it.invalidate(); it.contentTextView.invalidate() }
    }

    /** Shows the pages again from the loaded chapters. */
    fun reloadContent() = upContent(0, false)

    /** Redraws the pages' text as it is laid out. */
    fun repaintContent() = invalidateTextPage()

    /** Moves [index] pages on from the current one (0 keeps it, so a colour change leaves the reader on its page). */
    fun moveToPage(index: Int, @Suppress("UNUSED_PARAMETER") animated: Boolean = false) =
        ReadBookController.moveToPage(ReadBookController.durPageIndex + index)

    fun updatePageContent() = upContent()

    fun updateCurrentPage() {
        curPage.setContent(pageFactory.curPage)
    }

    /**
     * Shows the pages again while a chapter is laid out; the pages are redrawn once the page
     * count is exact, or for an update that is not a layout pass.
     */
    fun upContent(relativePosition: Int, resetPageOffset: Boolean, isLayoutUpdate: Boolean, pageCountIsExact: Boolean) =
        upContent(relativePosition, resetPageOffset, invalidateIfNeeded = !isLayoutUpdate || pageCountIsExact)
}
