/*
 * Forwards each emitted book list to the repository's analytics handler, reporting only the number
 * of books it holds.
 */
package com.solviria.app.data.repository.book

import com.solviria.app.data.model.domain.book.BookListWrapper
import kotlinx.coroutines.flow.FlowCollector

internal class BookListAnalyticsCollector(
    private val repository: BookRepository
) : FlowCollector<BookListWrapper> {
    override suspend fun emit(value: BookListWrapper) {
        repository.analyticsHandler.trackBookListLoaded(value.books.size)
    }
}
