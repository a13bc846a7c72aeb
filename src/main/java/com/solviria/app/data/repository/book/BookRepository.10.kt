package com.solviria.app.data.repository.book

import com.solviria.app.core.model.Result
import com.solviria.app.core.model.mapResult
import com.solviria.app.data.datasource.remote.book.api.BookApiDataSource
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.BookListWrapper
import com.solviria.app.data.model.domain.book.RecommendCover
import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.dto.request.CustomizationRequest
import com.solviria.app.data.model.dto.request.QueryRecommendCoverRequest
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.preference.searchcontent.ISearchContentPreference
import com.solviria.app.data.repository.book.handler.importing.IBookImportHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import logging.Logger
import java.io.File

class BookRepository(
    private val applicationScope: CoroutineScope,
    private val bookApiDataSource: BookApiDataSource,
    private val searchContentPreference: ISearchContentPreference,
    private val bookImportHandler: IBookImportHandler,
    private val _allDisplayBookListWrapperFlow: MutableStateFlow<BookListWrapper>,
    private val _updateBookFlow: MutableSharedFlow<Book>,
    private val libraryGroupRepository: ILibraryGroupRepository,
) : IBookRepository, IBookRepositoryDelegate {
    override suspend fun queryRecommendCover(bookId: String): Result<RecommendCover> {
        Logger.i("BookRepository", "queryRecommendCover: bookId=$bookId")
        // Both failures here use errorCode -1. The cover check runs before anything is sent.
        val book = getBookById(bookId) ?: return Result.Failed(errorCode = -1, errorMsg = "book not found")
        if (!canChangeRemoteCover(bookId)) {
            return Result.Failed(errorCode = -1, errorMsg = "book cover change unsupported")
        }
        // Prefer the submitted file name, then the local file name, then the title
        val submittedFileName = book.submittedFileName?.takeIf { it.isNotBlank() }
            ?: File(book.localFilePath).getName().takeIf { it.isNotBlank() }
            ?: book.title
        // bookTitle carries the chosen name, not always book.title. For example, a null
        // submittedFileName and localFilePath "/x/novel.epub" send "novel.epub". An empty path
        // yields an empty name, so the title is used.
        val request = QueryRecommendCoverRequest(
            bookId = bookId,
            sourceFileMd5 = book.sourceFileMd5,
            bookTitle = submittedFileName,
            author = book.author,
        )
        return bookApiDataSource.queryRecommendCover(request).mapResult {
            it.toRecommendCover()
        }
    }

    override fun refreshDisplayBookList() {
        Logger.i("BookRepository", "refreshDisplayBookList")
        val list = sortBookList(_allDisplayBookListWrapperFlow.value.books)
        // The version is bumped so the new wrapper differs from the current one even when the
        // sorted order is unchanged; a StateFlow skips a value equal to the one it holds.
        val wrapper = BookListWrapper(list, _allDisplayBookListWrapperFlow.value.version + 1)
        _allDisplayBookListWrapperFlow.value = wrapper
    }

    override suspend fun renameBook(
        bookId: String,
        newBookTitle: String,
        newAuthor: String
    ): Result<*> {
        Logger.i(
            "BookRepository",
            "renameBook: bookId=$bookId, newBookTitle=$newBookTitle, newAuthor=$newAuthor"
        )
        // Example books go through their own rename path instead of the database check.
        return if (isExampleBook(bookId)) {
            renameExampleBook(bookId, newBookTitle, newAuthor)
        } else {
            checkAndRenameDbBook(bookId, newBookTitle, newAuthor)
        }
    }

    override suspend fun updateCustomizations(request: CustomizationRequest): Result<*> {
        Logger.i("BookRepository", "updateCustomizations: request=$request")
        return bookApiDataSource.updateCustomizations(request)
    }

    override fun retry(bookId: String) {
        Logger.d("BookRepository", "retry: bookId=$bookId")
        // This returns at once and the outcome isn't reported to the caller. A missing book only
        // logs a warning.
        applicationScope.launch {
            val book = getBookById(bookId)?: run {
                Logger.w("BookRepository", "retry: not found book bookId=$bookId")
                return@launch
            }
            // Only one action runs per call. A failed import is checked first, then a failed
            // conversion, then a failed download. Books not imported natively can only retry
            // conversion.
            if (book.isImportedByNative) {
                if (book.importState is ImportState.Failed) {
                    Logger.i("BookRepository", "retry imported by self: importState is failed, retry")
                    retryWhenImportFailed(book)
                } else {
                    val isBookConvertFailed = book.isBookConvertFailed
                    Logger.i("BookRepository", "retry imported by self: isBookConvertFailed=$isBookConvertFailed")
                    if (isBookConvertFailed) {
                        retryWhenBookConvertFailed(book)
                    } else {
                        val downloadState = book.downloadState
                        Logger.i("BookRepository", "retry imported by self: downloadState=$downloadState")
                        // Any other download state leaves the book untouched.
                        if (downloadState == DownloadState.Failed) {
                            downloadBook(bookId)
                        }
                    }
                }
            } else {
                val isBookConvertFailed = book.isBookConvertFailed
                Logger.i("BookRepository", "retry imported by others: isBookConvertFailed=$isBookConvertFailed")
                if (isBookConvertFailed) {
                    retryWhenBookConvertFailed(book)
                }
            }
        }
    }

    override suspend fun retryWhenBookConvertFailed(book: Book) {
        Logger.i("BookRepository", "retryWhenBookConvertFailed: bookId=${book.bookId}")
        // The server result isn't checked. The book is marked CONVERTING locally, stored, emitted,
        // and then the list is synced, in that order.
        bookApiDataSource.markBooksConverting(listOf(book.bookId))
        book.bookStatus = BookStatus.CONVERTING
        updateDBBook(book)
        _updateBookFlow.tryEmit(book)
        manualSyncBookList()
    }

    override fun updateReadProgress(bookId: String, locatorJsonString: String) {
        handleReaderUpdateProgress(bookId, locatorJsonString, true)
    }

    override fun updateTtsProgress(bookId: String, ttsLocatorJson: String) {
        handleReaderUpdateTtsProgress(bookId, ttsLocatorJson, true)
    }

    override suspend fun saveSearchContentHistory(bookId: String, data: List<String>) {
        searchContentPreference.saveSearchHistory(bookId, data)
    }

    override suspend fun saveShelveSearchHistory(data: List<String>) {
        searchContentPreference.saveShelveSearchHistory(data)
    }

    override fun syncAllGroupList() {
        // This runs in the background, and its result isn't returned to the caller.
        applicationScope.launch {
            getLibraryGroupRepository().getAllDisplayGroupList(true)
        }
    }

    override suspend fun selectCover(
        bookId: String,
        coverSource: String,
        candidateId: String,
    ): Result<Book> {
        Logger.i(
            "BookRepository",
            "selectCover: bookId=$bookId, coverSource=$coverSource, candidateId=$candidateId",
        )
        // The same cover check as in queryRecommendCover, made before any server call.
        if (!canChangeRemoteCover(bookId)) {
            return Result.Failed(
                errorCode = -1,
                errorMsg = "book cover change unsupported",
            )
        }
        val result = bookApiDataSource.selectCover(
            bookId = bookId,
            coverSource = coverSource,
            candidateId = candidateId,
        )
        // On success the book is reloaded from the server instead of taken from this call. Other
        // outcomes are rebuilt so they fit the Result<Book> return type.
        return when (result) {
            is Result.Success -> refreshBookCoverFromServer(bookId)
            is Result.Failed -> Result.Failed(result.errorCode, result.errorMsg)
            is Result.EmptyData -> Result.EmptyData(result.msg)
            is Result.Error -> Result.Error(result.exception)
            Result.Idle -> Result.Idle
        }
    }

    override fun uploadBookIfNeeded(localFilePath: String): Result<Unit> {
        Logger.i("BookRepository", "uploadBookIfNeeded: localFilePath=$localFilePath")
        return getBookByLocalFilePath(localFilePath)?.let {
            val bookId = it.bookId
            // A book with a running import job isn't imported again. Both branches report Success,
            // and only an unknown path gives Failed.
            if (bookImportHandler.containsImportingJobs(bookId)) {
                Logger.i("BookRepository", "uploadBookIfNeeded: already uploading bookId=$bookId")
                Result.Success(Unit)
            } else {
                reImportBook(it)
                Result.Success(Unit)
            }
        } ?: Result.Failed(errorCode = -1, errorMsg = "book is null localFilePath=$localFilePath")
    }
}
