/*
 * Provides a ContentTextView.Callback that does nothing, for places that need a callback but have
 * no reader behind them. Its page provider wraps a private reader state with no chapters, page
 * index 0 and no pages in either direction. The page delegate is null, so callers must cope with
 * its absence. Queries return false or 0, and touch events return false, so they are reported as
 * not consumed.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page

import android.view.MotionEvent
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.SearchResultAdapter
import mn.ReaderStateProvider
import delegate.PageDelegate

/**
 * ContentTextView 回调的空实现。
 * [pageProvider] 返回基于空阅读状态的实例，[pageDelegate] 为 null，
 * 其余方法为空实现或返回 false/0。
 */
internal object NoOpContentTextListener : ContentTextView.Callback {

    /**
     * Built once, when the object is first used, and shared by every pageProvider call.
     */
    private val emptyPageProvider = SearchResultAdapter(EmptyReaderState)

    override fun pageProvider(): SearchResultAdapter = emptyPageProvider

    override fun getPageDelegate(): PageDelegate? = null

    override fun isSelectionLocked(): Boolean = false

    override fun currentLineIndex(): Int = 0

    override fun isSelectingText(): Boolean = false

    override fun onTouch(event: MotionEvent): Boolean = false

    override fun onImageClick(x: Float, y: Float, src: String) {}

    override fun onContentScrolled(x: Float, y: Float, top: Float) {}

    override fun onLongPress(x: Float, y: Float) {}

    override fun onSelectionCleared() {}

    /**
     * Reports no current, previous or next chapter, and ignores scroll requests, so anything
     * reading through the provider sees empty content.
     */
    private object EmptyReaderState : ReaderStateProvider {
        override val currentChapter: TextChapter? = null
        override val prevChapter: TextChapter? = null
        override val nextChapter: TextChapter? = null
        override val pageIndex = 0
        override fun hasNextPage(): Boolean = false
        override fun hasPrevPage(): Boolean = false
        override fun scrollToRelativePage(relativePosition: Int, resetPageOffset: Boolean) {}
    }
}
