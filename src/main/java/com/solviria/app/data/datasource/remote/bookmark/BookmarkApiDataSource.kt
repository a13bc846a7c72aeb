/*
 * Pulls and pushes bookmarks through BookmarkSyncApi, with each call wrapped in apiCall so its
 * outcome comes back as a Result.
 */
package com.solviria.app.data.datasource.remote.bookmark

import app.api.BookmarkSyncApi
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.apiCall
import com.solviria.app.data.model.dto.request.bookmark.BookmarkOperationSaveRequest
import com.solviria.app.data.model.dto.request.bookmark.BookmarkPullRequest
import com.solviria.app.data.model.dto.response.bookmark.BookmarkPullResponseDTO

/** Bookmarks on the server, through [BookmarkSyncApi]. */
class BookmarkApiDataSource(private val api: BookmarkSyncApi) {
    /**
     * Packs bookId and sinceTime into one BookmarkPullRequest; callers that give no time send the
     * default 0.
     */
    suspend fun pullBookmarks(bookId: String, sinceTime: Long = 0): Result<BookmarkPullResponseDTO> =
        apiCall { api.pullBookmarks(BookmarkPullRequest(bookId = bookId, sinceTime = sinceTime)) }

    /**
     * The whole list goes in a single request, and the success payload stays untyped as Any?.
     */
    suspend fun saveOperations(operations: List<BookmarkOperationSaveRequest>): Result<Any?> =
        apiCall { api.saveOperations(operations) }
}
