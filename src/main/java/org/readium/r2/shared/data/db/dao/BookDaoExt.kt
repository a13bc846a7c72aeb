/*
 * Updates a book whose positive id matches a row, otherwise inserts it and returns insertBook's
 * result.
 */
package org.readium.r2.shared.data.db.dao

import org.readium.r2.shared.data.db.entity.BookEntity

suspend fun BookDao.upsertBook(book: BookEntity): Long {
    return if (book.id > 0 && updateBook(book) > 0) {
        book.id
    } else {
        insertBook(book)
    }
}
