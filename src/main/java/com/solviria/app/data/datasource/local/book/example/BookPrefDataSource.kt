/*
 * Contract for book records kept as BookPref entries. Each update takes a book id, the new values
 * and an updatedAtMillis timestamp, and returns a Boolean. Example books arrive as plain strings.
 */
package com.solviria.app.data.datasource.local.book.example

import com.solviria.app.data.model.pref.BookPref

interface BookPrefDataSource {
    suspend fun getAllBookPrefs(): List<BookPref>
    suspend fun importExampleBooks(exampleBooks: List<String>)
    suspend fun upsertAll(list: List<BookPref>)
    suspend fun updateInfo(
        bookId: String,
        newTitle: String,
        newAuthor: String,
        updatedAtMillis: Long
    ): Boolean
    suspend fun updateGroup(bookId: String, groupId: Int?, updatedAtMillis: Long): Boolean
    suspend fun updatePin(
        bookId: String,
        pinned: Boolean,
        pinTime: Long,
        updatedAtMillis: Long
    ): Boolean
    suspend fun deleteAll()
}
