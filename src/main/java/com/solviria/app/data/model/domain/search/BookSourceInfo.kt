package com.solviria.app.data.model.domain.search

/**
 * The store's book sources, which of them are on, and how many results each source gives. The
 * bounds come with a load; a submit from the search page carries the counts it showed instead.
 */
data class BookSourceInfo(
    val bookSourceList: List<BookSource>,
    val captureCountEachSource: Int,
    val minCaptureCount: Int = 0,
    val maxCaptureCount: Int = 0,
    val sourceCount: Int = bookSourceList.size,
    val totalCaptureCount: Int = 0,
) {
    data class BookSource(val id: String, val name: String, val enable: Boolean)
}
