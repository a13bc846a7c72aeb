/*
 * Stores a reading locator on the book in place, stamps its read, update and order times with the
 * same value, then persists it.
 */
package com.solviria.app.data.repository.book

import com.solviria.app.data.model.domain.book.Book

internal suspend fun BookRepository.updateBookProgress(book: Book, locatorJsonString: String, updateTime: Long) {
    book.apply {
        progress = locatorJsonString
        lastReadAtMillis = updateTime
        updatedAtMillis = updateTime
        orderTimeMillis = updateTime
    }
    updateDBBook(book)
}
