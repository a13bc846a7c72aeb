package com.solviria.app.data.repository.search.handler.search.strategy

/** Which kind of search produced the results on screen. */
enum class SearchMode { UNKNOWN, TRADITIONAL, AI, ADVANCE }
