/*
 * Drives sharing from the shelf: books are mapped to ShareBook for the sensitivity check, then
 * uploadAndShare keeps those the server can hold and asks the share repository for a link. It
 * emits the outcome on shareResultFlow instead of returning it.
 */
package com.solviria.app.data.usecase

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.share.IShareRepository
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.data.model.share.ShareInfo
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Sharing shelf books: check titles, bring local books to the server, then make the share link. */
class ShareUserCase(
    private val shareRepository: IShareRepository,
    private val bookRepository: IBookRepository,
) {
    /**
     * extraBufferCapacity 1 keeps emit from suspending when a collector is behind; with no
     * collector the result is dropped.
     */
    private val shareResults = MutableSharedFlow<Result<ShareInfo>>(extraBufferCapacity = 1)

    /** The outcome of each [uploadAndShare]. */
    val shareResultFlow: SharedFlow<Result<ShareInfo>> = shareResults

    suspend fun checkSensitive(books: List<Book>): Pair<List<ShareBook>, List<ShareBook>> =
        shareRepository.checkSensitive(books.map { ShareBook(it.bookId, it.cover, it.title) })

    suspend fun generateShare(bookIds: List<String>): Result<ShareInfo> = shareRepository.createShare(bookIds)

    /** Books still only on this device are uploaded first; a failed upload leaves them out. */
    suspend fun uploadAndShare(shareBooks: List<ShareBook>) {
        val books = bookRepository.getBooksMapByIds(shareBooks.map { it.bookId })
        // Books missing from the repository map are dropped, and an upload is tried only for books
        // that isNeedUpload marks. For example, a local book whose upload fails is left out, while
        // an already synced one stays.
        val shareable = shareBooks.filter { share ->
            val book = books[share.bookId] ?: return@filter false
            !bookRepository.isNeedUpload(book.bookId) ||
                bookRepository.uploadBookIfNeeded(book.localFilePath) is Result.Success
        }
        shareResults.emit(
            if (shareable.isEmpty()) Result.Failed(-1, "nothing to share") else generateShare(shareable.map { it.bookId })
        )
    }

    suspend fun addShareBooks(shareId: String, bookIds: List<String>): Result<List<String>> =
        shareRepository.addShareBooks(shareId, bookIds)
}
