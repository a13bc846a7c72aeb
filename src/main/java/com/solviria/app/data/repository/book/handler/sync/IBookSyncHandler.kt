package com.solviria.app.data.repository.book.handler.sync

import com.solviria.app.data.model.domain.book.Book
import kotlinx.coroutines.flow.SharedFlow

/** Fetches the shelf from the server, on demand and while books wait on the server's work. */
interface IBookSyncHandler {
    /** Each fetched shelf, as books. */
    val syncBookListFlow: SharedFlow<List<Book>>

    fun manualSyncBookList()

    /** The books still waiting on the server; while any are, the shelf is fetched again. */
    fun updateNeedSyncBookMap(needToSyncBookMap: Map<String, Book>)
}
