/*
 * Bridges the reader's bookmark interface to the app's bookmark repository, using the book id held
 * by the book communicator. Sync, reload and add need a non-null, non-empty id and otherwise only
 * log a warning, while deletion never reads the id. Bookmarks are observed through the accessor's
 * shared flow.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.mapper.toBookmark
import com.solviria.app.data.repository.bookmark.BookmarkRepository
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.model.bookmark.BookmarkDraft
import readerapi.ReaderBookmarkRepository
import kotlinx.coroutines.flow.SharedFlow
import com.solviria.app.reader.communicator.BookCommunicator
import logging.Logger

class BookmarkCallback(
    private val accessor: ReaderModuleAccessor,
    private val bookCommunicator: BookCommunicator
) : ReaderBookmarkRepository {
    /**
     * Passes the reader's book type with the current id to start a bookmark list sync.
     */
    override fun setBookType(bookType: String) {
        val bookId = bookCommunicator.bookId
        if (bookId!=null && bookId.isNotEmpty()) {
            accessor.bookmarkRepository.syncBookmarkList(bookId, bookType)
        } else {
            Logger.w("ReaderModuleAccessor", "syncBookmarkList: bookId is null or empty")
        }
    }

    override val bookmarksFlow: SharedFlow<List<ReaderBookmark>>
        get() = accessor.bookmarksFlow

    /**
     * Reloads the current book's local bookmark list from the repository.
     */
    override fun clearBookmarks() {
        val bookId = bookCommunicator.bookId
        if (bookId!=null && bookId.isNotEmpty()) {
            accessor.bookmarkRepository.loadLocalBookmarkList(bookId)
        } else {
            Logger.w("ReaderModuleAccessor", "loadLocalBookmarkList: bookId is null or empty")
        }
    }

    override fun addBookmark(bookmark: BookmarkDraft) {
        val bookId = bookCommunicator.bookId
        if (bookId!=null && bookId.isNotEmpty()) {
            // Stamps the draft with the current book id, a fresh draft id from the repository and
            // the provider's current time before storing it.
            accessor.bookmarkRepository.addBookmark(bookmark.copy(bookId = bookId).toBookmark(BookmarkRepository.createDraftBookmarkId(), accessor.currentTimeMillisProvider().toLong()))
        } else {
            Logger.w("ReaderModuleAccessor", "addBookmark: bookId is null or empty")
        }
    }

    override fun deleteBookmarks(bookmarks: List<ReaderBookmark>) {
        accessor.bookmarkRepository.deleteBookmarks(bookmarks.map { it.toBookmark() })
    }
}
