package com.solviria.app.data.repository.share

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.data.model.share.ShareInfo

/** Sharing books: the sensitive-word check, the share link, and adding a share's books to the shelf. */
interface IShareRepository {
    /** Splits [books] into (sensitive, shareable); a failed check counts all as sensitive. */
    suspend fun checkSensitive(books: List<ShareBook>): Pair<List<ShareBook>, List<ShareBook>>

    suspend fun createShare(bookIds: List<String>): Result<ShareInfo>

    /** Gives the ids of the books added to the shelf. */
    suspend fun addShareBooks(shareId: String, bookIds: List<String>): Result<List<String>>
}
