package com.solviria.reader.nativ.legado.ui.book.read.page.entities

import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutListener
import kotlinx.coroutines.Job

/**
 * A chapter laid out into pages. Pages are added while the layout runs; [content] is the text the
 * chapter positions of its lines and columns point into.
 */
class TextChapter(
    val chapter: BookChapter,
    val position: Int,
    val title: String,
    val chaptersSize: Int,
    val content: String,
) {
    private val pageList = ArrayList<TextPage>()
    internal var layoutJob: Job? = null
    private var layoutError: Throwable? = null

    val pages: List<TextPage> get() = pageList
    /** A copy that stays as it is while the layout goes on adding pages. */
    val pagesSnapshot: List<TextPage> get() = synchronized(pageList) { pageList.toList() }
    @get:JvmName("pageCount")
    val pageSize: Int get() = synchronized(pageList) { pageList.size }
    val lastIndex: Int get() = pageSize - 1

    @Volatile
    @get:JvmName("completedFlag")
    @set:JvmName("completedFlag")
    var completed = false

    @get:JvmName("pendingLandAtLastPageFlag")
    @set:JvmName("pendingLandAtLastPageFlag")
    var pendingLandAtLastPage = false

    @get:JvmName("listener")
    @set:JvmName("listener")
    var progressListener: LayoutListener? = null

    fun isCompleted(): Boolean = completed
    fun setCompleted(value: Boolean) { completed = value }
    fun setPendingLandAtLastPage(value: Boolean) { pendingLandAtLastPage = value }

    /** A listener set after the layout has ended hears of the end (or failure) at once. */
    fun setProgressListener(l: LayoutListener?) {
        val (error, done) = synchronized(this) {
            progressListener = l
            layoutError to completed
        }
        if (l == null) return
        error?.let { l.onLayoutException(it); return }
        if (done) l.onLayoutCompleted()
    }

    fun getPage(index: Int): TextPage? = synchronized(pageList) { pageList.getOrNull(index) }
    fun getPageSize(): Int = pageSize

    /** Chapter offset where page [pageIndex] begins. */
    fun getReadLength(pageIndex: Int): Int =
        getPage(pageIndex.coerceIn(0, (pageSize - 1).coerceAtLeast(0)))?.chapterPosition ?: 0

    fun getLastReadLength(): Int = getReadLength(lastIndex)

    /** The page that shows the char at chapter offset [charIndex]. */
    fun getPageIndexByCharIndex(charIndex: Int): Int {
        val pages = pagesSnapshot
        if (pages.isEmpty()) return 0
        var index = 0
        for (i in pages.indices) {
            if (pages[i].chapterPosition <= charIndex) index = i else break
        }
        return index
    }

    fun cancelLayout() {
        layoutJob?.cancel()
    }

    internal fun addPage(page: TextPage) {
        synchronized(pageList) { pageList.add(page) }
        progressListener?.onLayoutPageCompleted(page.index, page)
    }

    internal fun finishLayout(error: Throwable?) {
        val l = synchronized(this) {
            if (error != null) layoutError = error else completed = true
            progressListener
        }
        if (error != null) {
            l?.onLayoutException(error)
        } else {
            l?.onLayoutCompleted()
        }
    }

    /** [pagesSnapshot] as the navigator calls it. */
    fun pagesSnapshot(): List<TextPage> = pagesSnapshot

    /** [completed] as the navigator reads it. */
    @get:JvmName("completedValue")
    val isCompleted: Boolean get() = completed

    /** Chapter offset where the last page begins. */
    @get:JvmName("lastReadLengthValue")
    val lastReadLength: Int get() = getLastReadLength()

    /** The pages laid out so far. */
    val realPageSize: Int get() = pageSize
}
