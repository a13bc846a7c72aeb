package com.solviria.app.data.model.domain.book

/** The shelf list with a version that rises on every publish, so equal lists still differ. */
data class BookListWrapper(
    val books: List<Book> = emptyList(),
    val version: Int = 0,
)
