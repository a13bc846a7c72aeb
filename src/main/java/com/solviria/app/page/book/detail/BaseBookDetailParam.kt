package com.solviria.app.page.book.detail

import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey

/** What every book detail page is opened with: the book's id and the search that found it. */
abstract class BaseBookDetailParam(
    open val nativeUUID: String,
    open val searchKey: SearchKey,
)
