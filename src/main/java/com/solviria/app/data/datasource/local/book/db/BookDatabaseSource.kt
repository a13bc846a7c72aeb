/*
 * Implements BookDbDataSource by forwarding each call to the BookDao of AppDBManager's optional
 * database. When there is no database, writes do nothing and getAllBooks returns an empty list, so
 * callers never receive null.
 */
package com.solviria.app.data.datasource.local.book.db

import com.solviria.data.db.entity.BookEntity
import com.solviria.data.db.manager.AppDBManager
import data.dao.BookDao

class BookDatabaseSource(
    private val appDBManager: AppDBManager,
) : BookDbDataSource {
    /**
     * Re-read from the manager on every call, so no DAO reference is kept between operations.
     */
    private fun getBookDao(): BookDao? {
        return appDBManager.database?.bookDao()
    }

    override suspend fun insert(book: BookEntity) {
        getBookDao()?.insert(book)
    }

    override suspend fun update(book: BookEntity) {
        getBookDao()?.update(book)
    }

    override suspend fun insertAll(books: List<BookEntity>) {
        getBookDao()?.insertAll(books)
    }

    override suspend fun getAllBooks(): List<BookEntity> {
        return getBookDao()?.getAll() ?: emptyList()
    }

    override suspend fun deleteByIds(bookIds: List<String>) {
        getBookDao()?.deleteByIds(bookIds)
    }
}
