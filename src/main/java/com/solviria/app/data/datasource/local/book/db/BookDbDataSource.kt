/*
 * Suspending contract for storing books in the local database: single and bulk insert, update,
 * full read and deletion by a list of ids.
 */
package com.solviria.app.data.datasource.local.book.db

import com.solviria.data.db.entity.BookEntity

interface BookDbDataSource {
    suspend fun insert(book: BookEntity)
    suspend fun update(book: BookEntity)
    suspend fun insertAll(books: List<BookEntity>)
    suspend fun getAllBooks(): List<BookEntity>
    suspend fun deleteByIds(bookIds: List<String>)
}
