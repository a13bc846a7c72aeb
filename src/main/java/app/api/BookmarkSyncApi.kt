/*
 * Defines the two POST calls for bookmark sync: one pulls bookmark data from the server, the other
 * uploads local bookmark operations.
 */
package app.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.bookmark.BookmarkOperationSaveRequest
import com.solviria.app.data.model.dto.request.bookmark.BookmarkPullRequest
import com.solviria.app.data.model.dto.response.bookmark.BookmarkPullResponseDTO
import retrofit2.http.Body
import retrofit2.http.POST

interface BookmarkSyncApi {

    /**
     * The pull parameters travel in the JSON body, not in query strings.
     */
    @POST("/api/book/sync/v1/data/pull")
    suspend fun pullBookmarks(@Body request: BookmarkPullRequest): ApiResponse<BookmarkPullResponseDTO>

    /**
     * A list is sent so several operations go in one request, and the reply's data may be null.
     */
    @POST("/api/book/sync/v1/operation/save")
    suspend fun saveOperations(@Body request: List<BookmarkOperationSaveRequest>): ApiResponse<Any?>
}
