/*
 * Records a new text-to-speech position on a book and persists it. Setting orderTimeMillis to
 * updateTime moves the book forward under descending order-time sorting.
 */
package com.solviria.app.data.repository.book

import com.solviria.app.data.model.domain.book.Book

suspend fun BookRepository.updateDbBookTtsProgress(
    book: Book,
    locatorJsonString: String,
    updateTime: Long
) {
    book.let {
        it.ttsProgress = locatorJsonString
        it.lastReadAtMillis = updateTime
        it.updatedAtMillis = updateTime
        it.orderTimeMillis = updateTime
    }
    updateDBBook(book)
}
