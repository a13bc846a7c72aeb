/*
 * Turns share data-source results into the repository's shapes: a sensitivity split of books, a
 * share link, and the ids of added books. Failed, Error and Idle pass through unchanged.
 */
package com.solviria.app.data.repository.share

import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.remote.share.ShareApiDataSource
import com.solviria.app.data.model.dto.request.share.SensitiveBookRequest
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.data.model.share.ShareInfo

class ShareRepository(private val remote: ShareApiDataSource) : IShareRepository {
    override suspend fun checkSensitive(books: List<ShareBook>): Pair<List<ShareBook>, List<ShareBook>> {
        val result = remote.sensitiveCheck(books.map { SensitiveBookRequest(it.bookId, it.title, null) })
        // Any non-success result makes every book sensitive. Otherwise, for example with books A
        // and B where only A is flagged, partition gives ([A], [B]).
        val sensitiveIds = (result as? Result.Success)?.data?.filter { it.sensitive }?.map { it.bookId }?.toSet()
            ?: return books to emptyList()
        return books.partition { it.bookId in sensitiveIds }
    }

    /**
     * A success without a share URL and an empty result both become Failed(-1), each with its own
     * message.
     */
    override suspend fun createShare(bookIds: List<String>): Result<ShareInfo> = when (val result = remote.createShare(bookIds)) {
        is Result.Success -> result.data.shareUrl?.let { Result.Success(ShareInfo(it)) } ?: Result.Failed(-1, "no share url")
        is Result.EmptyData -> Result.Failed(-1, "no share")
        is Result.Failed -> result
        is Result.Error -> result
        Result.Idle -> Result.Idle
    }

    /**
     * An empty result counts as success with no ids.
     */
    override suspend fun addShareBooks(shareId: String, bookIds: List<String>): Result<List<String>> =
        when (val result = remote.addShareBooks(shareId, bookIds)) {
            is Result.Success -> Result.Success(result.data.map { it.bookId })
            is Result.EmptyData -> Result.Success(emptyList())
            is Result.Failed -> result
            is Result.Error -> result
            Result.Idle -> Result.Idle
        }
}
