/*
 * Saves each emitted read-aloud location as JSON text against the current book's id, skipping
 * values while no book id is set.
 */
package com.solviria.app.moduleaccessor.reader

import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Locator

/**
 * 保存朗读进度
 */
internal class TtsProgressCollector(
    private val accessor: ReaderModuleAccessor
) : FlowCollector<Locator?> {
    override suspend fun emit(value: Locator?) {
        val bookId = accessor.readingBookInfoState.value?.bookId
        if (!bookId.isNullOrEmpty()) {
            // A null location still triggers a save, with an empty progress string.
            val progress = value?.toJSON()?.toString() ?: ""
            accessor.bookRepository.updateTtsProgress(bookId, progress)
        }
    }
}
