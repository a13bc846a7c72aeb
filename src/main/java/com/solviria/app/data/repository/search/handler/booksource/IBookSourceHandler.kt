package com.solviria.app.data.repository.search.handler.booksource

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.search.BookSourceInfo
import kotlinx.coroutines.flow.StateFlow

/** The store's book sources and the user's choice of them. */
interface IBookSourceHandler {
    val bookSourceInfoFlow: StateFlow<Result<BookSourceInfo>>
    suspend fun loadBookSourceInfo(refresh: Boolean)
    suspend fun refreshBookSourceInfo()
    suspend fun submitBookSource(bookSourceInfo: BookSourceInfo): Result<Any?>
}
