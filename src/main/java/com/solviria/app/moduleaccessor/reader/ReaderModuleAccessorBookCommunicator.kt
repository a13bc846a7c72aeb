/*
 * Adapts the reader accessor to the reader's BookRepository interface by passing most calls
 * through to the accessor's own book repository and exposing its upload-progress and reading-book
 * flows. The current book id is read from the reading-book state on each access, so it is null
 * whenever that state holds no book. Voice settings are stored as customizations keyed by "voice":
 * a write wraps one timestamped entry in a request, and a read maps the returned entries and falls
 * back to an empty list on failure.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.Customization
import com.solviria.app.data.model.dto.request.CustomizationRequest
import com.solviria.app.reader.ReadingBookInfo
import com.solviria.app.reader.data.model.share.ShareBook
import app.reader.repository.BookRepository
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import logging.Logger
import readermodel.BookOutlineItem
import readermodel.UploadProgressEvent2

/**
 * BookRepository adapter for ReaderModuleAccessor
 */
class ReaderModuleAccessorBookCommunicator(private val accessor: ReaderModuleAccessor) : BookRepository {

    /**
     * A book counts as local only if it exists and its file is confirmed, so an unknown id yields
     * false.
     */
    override fun hasLocalFile(bookId: String): Boolean {
        val book = accessor.bookRepository.getBookById(bookId)
        return book != null && book.isBookFileConfirmed()
    }

    override suspend fun isBookSynced(bookId: String): Boolean {
        return accessor.bookRepository.isNeedUpload(bookId)
    }

    override fun uploadBookIfNeeded(localFilePath: String): Result<Unit> {
        return accessor.bookRepository.uploadBookIfNeeded(localFilePath)
    }

    override val uploadProgressEventFlow: SharedFlow<UploadProgressEvent2>
        get() = accessor.uploadProgressFlow

    override val bookStateFlow: StateFlow<ReadingBookInfo?>
        get() = accessor.readingBookInfoState

    override fun clearCache() {
        accessor.bookRepository.manualSyncBookList()
    }

    override fun isExampleBook(bookId: String): Boolean {
        return accessor.bookRepository.isExampleBook(bookId)
    }

    override val bookId: String?
        get() = accessor.readingBookInfoState.value?.bookId

    override suspend fun saveSearchContentHistory(bookId:String, data: List<String>) {
        accessor.bookRepository.saveSearchContentHistory(bookId,data)
    }

    override suspend fun getSearchContentHistory(bookId:String): List<String> {
        return accessor.bookRepository.getSearchContentHistory(bookId)
    }

    override suspend fun updateBookVoice(bookId: String, voiceId: String) {
        // The timestamp is wall-clock milliseconds taken when the request is built, and the
        // request carries just this one entry.
        val customization = Customization("voice", voiceId, System.currentTimeMillis())
        val customizationRequest = CustomizationRequest(
            bookId,
            listOf(customization)
        )
        accessor.bookRepository.updateCustomizations(customizationRequest)
    }

    override suspend fun getBookVoice(bookId: String): List<BookOutlineItem> {
        val result = accessor.bookRepository.getCustomizations(bookId, listOf("voice"))
        when (result) {
            is Result.Success -> {
                // Each returned customization is converted to an outline item, so an empty success
                // result gives an empty list.
                return result.data.map { it.toBookCustomization() }
            }
            else -> {
                // Every non-success result is logged and becomes an empty list, which callers
                // cannot tell apart from a book with no saved voice.
                Logger.error("ReaderModuleAccessor","getBookVoice: failed!")
                return emptyList()
            }
        }
    }

    override suspend fun deleteBooks(bookIds: List<String>): Result<Boolean> {
        return accessor.bookRepository.deleteBooks(bookIds)
    }

    override suspend fun deletePreCheck(bookIds: List<String>): Result<Pair<List<ShareBook>,List<ShareBook>>> {
        return accessor.bookRepository.deletePreCheck(bookIds)
    }

    override suspend fun renameBook(
        bookId: String,
        newBookTitle: String?,
        newAuthor: String?,
    ): Result<Any?> {
        // A null title or author becomes an empty string before the rename reaches the repository.
        return accessor.bookRepository.renameBook(bookId, newBookTitle.orEmpty(), newAuthor.orEmpty())
    }
}
