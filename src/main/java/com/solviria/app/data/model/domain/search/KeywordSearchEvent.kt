package com.solviria.app.data.model.domain.search

/** One event of a keyword (traditional or advance) search stream. */
sealed class KeywordSearchEvent {
    /** New books arrived; [totalBookResult] holds all books so far. */
    data class Book(val totalBookResult: SearchBookResult) : KeywordSearchEvent()

    data object End : KeywordSearchEvent()

    data class Unknown(val raw: String?) : KeywordSearchEvent()
}
