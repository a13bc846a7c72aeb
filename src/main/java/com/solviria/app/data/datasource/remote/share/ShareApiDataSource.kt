/*
 * Creates shares, adds shared books to the shelf and checks books before sharing, all through
 * ShareApi, wrapping each call in apiCall.
 */
package com.solviria.app.data.datasource.remote.share

import app.api.ShareApi
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.apiCall
import com.solviria.app.data.model.dto.request.share.AddShareBooksRequest
import com.solviria.app.data.model.dto.request.share.CreateShareBooksRequest
import com.solviria.app.data.model.dto.request.share.SensitiveBookRequest
import com.solviria.app.data.model.dto.response.BookDTO
import com.solviria.app.data.model.dto.response.share.SensitiveBookDto
import com.solviria.app.data.model.dto.response.share.ShareDTO

/** Book sharing on the server, through [ShareApi]. */
class ShareApiDataSource(private val api: ShareApi) {
    /**
     * All the chosen book ids go in one CreateShareBooksRequest.
     */
    suspend fun createShare(bookIds: List<String>): Result<ShareDTO> = apiCall { api.createShare(CreateShareBooksRequest(bookIds)) }

    /**
     * Takes the share's id and the books picked from it, and returns the books as the server sends
     * them back.
     */
    suspend fun addShareBooks(shareId: String, bookIds: List<String>): Result<List<BookDTO>> =
        apiCall { api.addShareBooksToShelf(AddShareBooksRequest(shareId, bookIds)) }

    /**
     * Sends the whole list at once and returns one result DTO per entry as the server gives them.
     */
    suspend fun sensitiveCheck(books: List<SensitiveBookRequest>): Result<List<SensitiveBookDto>> = apiCall { api.sensitiveCheck(books) }
}
