package com.solviria.app.data.model.domain

/** Paging state of a list loaded page by page; [data] is what the pages belong to. */
class PageInfoWrapper<T>(private val pageSize: Int = 30) {
    var data: T? = null

    /** Pages loaded so far. */
    var pageNum: Int = 1
        private set

    var hasMore: Boolean = true
        private set

    fun addPageNum() {
        pageNum++
    }

    /** A page shorter than the page size is the last. */
    fun checkHasMore(loadedSize: Int) {
        hasMore = loadedSize >= pageSize
    }

    fun reset() {
        data = null
        pageNum = 1
        hasMore = true
    }
}
