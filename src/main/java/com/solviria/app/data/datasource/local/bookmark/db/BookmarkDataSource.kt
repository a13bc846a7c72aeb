/*
 * Declares suspend operations to read, insert, update and delete bookmark entities by bookmark id
 * or book id, plus lookups for unsynced and visible bookmarks.
 */
package com.solviria.app.data.datasource.local.bookmark.db

import com.solviria.data.db.entity.BookmarkEntity

interface BookmarkDataSource {
    suspend fun getBookmarksByBookId(bookId: String): List<BookmarkEntity>
    suspend fun getBookmarkById(id: String): BookmarkEntity?
    suspend fun insertBookmark(bookmark: BookmarkEntity)
    suspend fun updateBookmark(bookmark: BookmarkEntity)
    suspend fun getBookIdsOfUnSyncedBookmarks(): List<String>
    suspend fun getVisibleBookmarksByBookId(bookId: String): List<BookmarkEntity>
    suspend fun deleteBookmark(id: String)
}
