/*
 * Passes the reader's share calls to the app's share repository, each as one suspend call about a
 * single book.
 */
package com.solviria.app.moduleaccessor.reader.share

import app.reader.repository.ShareRepository
import com.solviria.app.core.model.Result
import com.solviria.app.data.repository.share.IShareRepository
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.data.model.share.ShareInfo

/** The reader's sharing of the open book, done by the app's share repository. */
class ShareCommunicator(private val shareRepository: IShareRepository) : ShareRepository {
    /**
     * Wraps the book's id and name in a single ShareBook and returns true when the first list in
     * the repository's sensitivity result is not empty.
     */
    override suspend fun setShareTitle(bookId: String, bookName: String): Boolean =
        shareRepository.checkSensitive(listOf(ShareBook(bookId, "", bookName))).first.isNotEmpty()

    override suspend fun createShare(bookId: String): Result<ShareInfo> = shareRepository.createShare(listOf(bookId))
}
