/*
 * Implements the bookmark data source on top of the bookmark DAO, which it takes from the app
 * database manager on every call. When the database is null, reads return an empty list or null,
 * and writes do nothing.
 */
package com.solviria.app.data.datasource.local.bookmark.db

import com.solviria.app.data.model.domain.bookmark.BookmarkSyncState
import com.solviria.data.db.entity.BookmarkEntity
import com.solviria.data.db.manager.AppDBManager

class BookmarkDatabaseSource(
    private val appDBManager: AppDBManager,
) : BookmarkDataSource {
    /**
     * The DAO is looked up on each call rather than held in a field, so each operation sees
     * whatever database the manager holds at that moment.
     */
    private fun getBookmarkDao() = appDBManager.database?.bookmarkDao()
    override suspend fun getBookmarksByBookId(bookId: String): List<BookmarkEntity> = getBookmarkDao()?.getByBookId(bookId) ?: listOf()

    override suspend fun getBookmarkById(id: String): BookmarkEntity? = getBookmarkDao()?.getById(id)

    override suspend fun insertBookmark(bookmark: BookmarkEntity) {
        getBookmarkDao()?.insert(bookmark)
    }

    override suspend fun updateBookmark(bookmark: BookmarkEntity) {
        getBookmarkDao()?.update(bookmark)
    }

    /**
     * Passes the SYNCED state value to the DAO query. The DAO decides how rows are matched against
     * that value.
     */
    override suspend fun getBookIdsOfUnSyncedBookmarks(): List<String> =
        getBookmarkDao()?.getBookIdsBySyncedState(BookmarkSyncState.SYNCED.value) ?: listOf()

    /**
     * Which bookmarks count as visible is decided by the DAO query, which gets the PENDING_DELETE
     * state value along with the book id.
     */
    override suspend fun getVisibleBookmarksByBookId(bookId: String): List<BookmarkEntity> =
        getBookmarkDao()?.getByBookIdAndPendingDeleteState(
            bookId = bookId,
            pendingDeleteState = BookmarkSyncState.PENDING_DELETE.value
        ) ?: listOf()

    override suspend fun deleteBookmark(id: String) {
        getBookmarkDao()?.deleteById(id)
    }
}
