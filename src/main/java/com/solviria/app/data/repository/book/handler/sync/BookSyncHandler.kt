/*
 * Maps server book entries to Book objects, always as NORMAL type with an unknown source, and
 * emits them on a shared flow. Two independent jobs start fetches: a manual job that runs at once,
 * and a single delayed fetch that is re-armed whenever the set of waiting books is updated.
 */
package com.solviria.app.data.repository.book.handler.sync

import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.remote.book.api.BookApiDataSource
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.mapper.toBook
import com.solviria.app.data.repository.book.IBookRepositoryDelegate
import com.solviria.app.data.repository.book.handler.importing.BaseBookHandler
import com.solviria.data.model.book.BookSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import logging.Logger

/**
 * Fetches the server's shelf into [syncBookListFlow]: at once on [manualSyncBookList] (a newer call
 * replaces a running one), and [pollMillis] after each [updateNeedSyncBookMap] that names books.
 */
class BookSyncHandler(
    private val scope: CoroutineScope,
    private val bookApiDataSource: BookApiDataSource,
    override val delegate: IBookRepositoryDelegate,
    private val pollMillis: Long = 5_000,
) : BaseBookHandler(), IBookSyncHandler {
    /**
     * There is no replay, so a collector that subscribes after an emit misses it. One slot of
     * extra buffer with DROP_OLDEST means emit never suspends: an unread list is replaced by the
     * newer one.
     */
    private val _syncBookListFlow = MutableSharedFlow<List<Book>>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val syncBookListFlow: SharedFlow<List<Book>> = _syncBookListFlow
    private var syncJob: Job? = null
    private var pollJob: Job? = null

    override fun manualSyncBookList() {
        syncJob?.cancel()
        syncJob = scope.launch { fetch() }
    }

    override fun updateNeedSyncBookMap(needToSyncBookMap: Map<String, Book>) {
        // The pending fetch is cancelled before anything else, so an empty map stops it. With the
        // 5 s default, updates arriving every 3 s keep pushing the fetch back, and it runs only
        // after they stop.
        pollJob?.cancel()
        if (needToSyncBookMap.isEmpty()) return
        pollJob = scope.launch {
            delay(pollMillis)
            fetch()
        }
    }

    private suspend fun fetch() {
        // EmptyData emits an empty list, so collectors see an empty shelf. Any other failure only
        // logs, and nothing is emitted.
        when (val result = bookApiDataSource.fetchBookList()) {
            is Result.Success -> _syncBookListFlow.emit(
                result.data.map { it.toBook(bookType = BookType.NORMAL, bookSource = BookSource.UnknownSource) }
            )
            is Result.EmptyData -> _syncBookListFlow.emit(emptyList())
            else -> Logger.w("BookSyncHandler", "fetch failed: $result")
        }
    }
}
