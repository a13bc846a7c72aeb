package com.solviria.app.data.model.domain.search

/** The books a keyword search has gathered so far, over all sources; the sources asked and those that answered. */
data class SearchBookResult(
    val searchBookInfoList: List<SearchBookInfo> = emptyList(),
    val totalSourceIdSet: Set<String> = emptySet(),
    val loadedSourceIdSet: Set<String> = emptySet(),
)
