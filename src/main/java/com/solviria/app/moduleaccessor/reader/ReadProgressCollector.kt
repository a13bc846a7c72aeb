/*
 * Saves each emitted reading location as JSON text against the current book's id in the book
 * repository.
 */
package com.solviria.app.moduleaccessor.reader

import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Locator

/**
 * 保存阅读进度
 */
internal class ReadProgressCollector(
    private val accessor: ReaderModuleAccessor
) : FlowCollector<Locator> {
    override suspend fun emit(value: Locator) {
        val bookId = accessor.readingBookInfoState.value?.bookId
        // Locations that arrive before a book id is known are dropped.
        if (!bookId.isNullOrEmpty()) {
            accessor.bookRepository.updateReadProgress(bookId, value.toJSON().toString())
        }
    }
}
