/*
 * Saves a reading position for an example book by stamping its progress and times, then rewriting
 * the whole example list to its source.
 */
package com.solviria.app.data.repository.book

import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.mapper.toBookPref

suspend fun BookRepository.updateExampleBookProgress(
    book: Book,
    locatorJsonString: String,
    updateTime: Long
) {
    book.apply {
        progress = locatorJsonString
        lastReadAtMillis = updateTime
        updatedAtMillis = updateTime
        orderTimeMillis = updateTime
    }
    // Only the list's current books are written, and the passed book is not handed to upsertAll
    // itself; a null list writes an empty list.
    val newList = _exampleBookListFlow.value?.map {
        it.toBookPref()
    } ?: emptyList()

    exampleBookSource.upsertAll(newList)
}
