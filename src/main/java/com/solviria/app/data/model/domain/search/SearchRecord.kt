package com.solviria.app.data.model.domain.search

/** One entry of the search history. */
data class SearchRecord(val text: String)
