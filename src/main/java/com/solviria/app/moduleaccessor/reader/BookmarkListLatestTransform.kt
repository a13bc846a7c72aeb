/*
 * Maps a book id to that book's bookmark-list stream and forwards every list it emits into the
 * receiving collector.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.domain.bookmark.Bookmark
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class BookmarkListLatestTransform(
    private val accessor: ReaderModuleAccessor,
) {
    suspend fun FlowCollector<List<Bookmark>>.transform(bookId: String?) {
        // A null, empty or whitespace-only id never reaches the repository; the collector gets a
        // single empty list instead.
        val innerFlow = if (bookId.isNullOrBlank()) {
            flowOf(listOf())
        } else {
            accessor.getBookmarkRepository().getBookmarkListFlow(bookId)
        }
        emitAll(innerFlow)
    }
}
