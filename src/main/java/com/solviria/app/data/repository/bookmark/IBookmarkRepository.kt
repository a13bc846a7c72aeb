package com.solviria.app.data.repository.bookmark

import com.solviria.app.data.model.domain.bookmark.Bookmark
import kotlinx.coroutines.flow.StateFlow

/** The user's bookmarks: kept on the device first, then synced with the server. */
interface IBookmarkRepository {
    /** A book's visible bookmarks; refreshed by [loadLocalBookmarkList] and every change. */
    fun getBookmarkListFlow(bookId: String): StateFlow<List<Bookmark>>

    fun loadLocalBookmarkList(bookId: String)

    /** Pushes the book's pending changes, then pulls the server's bookmarks of [bookType]. */
    fun syncBookmarkList(bookId: String, bookType: String)

    fun addBookmark(bookmark: Bookmark)

    fun deleteBookmarks(bookmarks: List<Bookmark>)
}
