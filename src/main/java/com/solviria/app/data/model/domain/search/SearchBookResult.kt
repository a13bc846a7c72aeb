package com.solviria.app.data.model.domain.search

/** The books a keyword search has gathered so far, over all sources. */
data class SearchBookResult(
    val searchBookInfoList: List<SearchBookInfo> = emptyList(),
)
