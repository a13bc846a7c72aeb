/*
 * Stores a text-to-speech position for an example book and then rewrites the whole example list.
 */
package com.solviria.app.data.repository.book

import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.mapper.toBookPref

suspend fun BookRepository.updateExampleBookTtsProgress(
    book: Book,
    ttsLocatorJsonString: String,
    updateTime: Long
) {
    // lastReadAtMillis and orderTimeMillis stay unchanged, so ordering shifts only when
    // orderTimeMillis is zero and the comparator falls back to updatedAtMillis.
    book.let {
        it.ttsProgress = ttsLocatorJsonString
        it.updatedAtMillis = updateTime
    }

    val newList = _exampleBookListFlow.value?.map {
        it.toBookPref()
    } ?: emptyList()
    exampleBookSource.upsertAll(newList)
}
