package com.solviria.app.data.model.domain.search

/** The store's book sources, which of them are on, and how many results each source gives. */
data class BookSourceInfo(
    val bookSourceList: List<BookSource>,
    val captureCountEachSource: Int,
    val minCaptureCount: Int,
    val maxCaptureCount: Int,
) {
    data class BookSource(val id: String, val name: String, val enable: Boolean)
}
