package com.solviria.app.data.repository.book

import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.datasource.local.book.db.BookDbDataSource
import com.solviria.app.data.datasource.remote.book.api.BookApiDataSource
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.ImportProcessData
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareResultData
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookDownloadState
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookKey
import com.solviria.app.data.model.dto.request.AddBookRequest
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.mapper.toBook
import com.solviria.app.data.model.mapper.toBookEntity
import com.solviria.app.data.repository.book.handler.importing.UploadStep
import com.solviria.app.data.repository.book.handler.progress.IReadingProgressSyncHandler
import com.solviria.app.data.repository.book.handler.progress.ReadingProgress
import com.solviria.app.data.repository.book.handler.progress.ReadingProgressUtils
import com.solviria.data.model.book.BookSource
import com.solviria.data.model.book.BookSyncState
import logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class BookRepository(
    private val bookApiDataSource: BookApiDataSource,
    private val bookDatabaseSource: BookDbDataSource,
    private val thirdPartyBookDownloader: IDownloader,
    val communicator: IBookRepository.ICommunicator,
) : IBookRepository, IBookRepositoryDelegate {

    companion object {
        private const val TAG = "BookRepository"
    }

    /** 书籍列表 */
    private val _dbBookListFlow: MutableStateFlow<List<Book>?> = MutableStateFlow(null)

    /** 书籍更新通知 */
    private val _updateBookFlow: MutableSharedFlow<Book> = MutableSharedFlow()

    /** 管理阅读进度同步 */
    private val readingProgressHandler: IReadingProgressSyncHandler

    /** 当前时间 */
    private val currentTimeMillisProvider: () -> Long

    // 第三方书籍下载
    private val _thirdPartyBookDownloadStateFlow: MutableSharedFlow<Pair<ThirdPartyBookKey, ThirdPartyBookDownloadState>> = MutableSharedFlow()
    /**
     * Keeps the last state for each key, which is what lets Canceled be enforced against later
     * updates.
     */
    private val thirdPartyBookDownloadStateMap = mutableMapOf<ThirdPartyBookKey, ThirdPartyBookDownloadState>()

    // 协程作用域（用于异步操作）
    private val applicationScope = CoroutineScope(Dispatchers.IO)

    override suspend fun addClassicLibraryBookToBookshelf(bookInfo: RecommendBookInfo): Result<Book> {
        // The JSON is only used for the log line. If serialization fails, the string stays empty
        // and the book is still added.
        var bookInfoString = ""
        try {
            val moshi = MoshiProvider.moshi()
            // An empty indent gives single-line JSON for the log.
            bookInfoString = moshi.adapter(
                RecommendBookInfo::class.java
            ).indent("").toJson(bookInfo)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Logger.i(TAG, "addClassicLibraryBookToBookshelf: bookInfo=$bookInfoString")
        val bookSource = BookSource.ClassicLibrarySource
        return addCommonBookToBookshelf(addBookRequest = AddBookRequest.createAddBookRequest(
                source = bookSource,
                recommendBookInfo = bookInfo
            ),
            bookSource = bookSource
        )
    }

    override suspend fun addDbBooksAndSync(bookList: List<Book>) {
        // The new books are added to the in-memory list before the database insert, and are
        // appended without checking for bookIds already present.
        val oldList = (_dbBookListFlow.value ?: emptyList()).toMutableList()
        oldList.addAll(bookList)
        val entityList = bookList.map { it.toBookEntity() }
        _dbBookListFlow.value = oldList
        bookDatabaseSource.insertAll(entityList)
        manualSyncBookList()
    }

    override suspend fun addOpenLibraryBookToBookshelf(s3Id: String): Result<Book> {
        Logger.i(TAG, "addOpenLibraryBookToBookshelf: s3Id=$s3Id")
        val bookSource = BookSource.OpenLibrarySource
        return addCommonBookToBookshelf(addBookRequest = AddBookRequest.createAddBookRequest(
                source = bookSource,
                s3Ids = listOf(s3Id),
            ),
            bookSource = bookSource
        )
    }

    override fun cancelAllThirdPartyBookDownloads() {
        Logger.d(TAG, "cancelAllThirdPartyBookDownloads")
        thirdPartyBookDownloader.cancel("third_party_book")
        // Every tracked key is set to Canceled, so later updates for those keys are refused except
        // a reset to Idle.
        thirdPartyBookDownloadStateMap.forEach { (key, state) ->
            thirdPartyBookDownloadStateMap[key] = ThirdPartyBookDownloadState.Canceled
        }
    }

    override suspend fun checkBookIsPublication(bookId: String): Result<Book> {
        Logger.i(TAG, "getBookDetailAndUpdateDb: bookId=$bookId")
        return when(val result = bookApiDataSource.getBookDetail(bookId) ) {
            is Result.Success -> {
                // The book is rebuilt from the server detail as NORMAL with an unknown source, and
                // that value is written to the database.
                val book = result.data.toBook(bookType = BookType.NORMAL, bookSource = BookSource.UnknownSource)
                updateDBBook(book)
                Result.Success(book)
            }
            else -> Result.Failed(-1, "get book detail failed")
        }
    }

    private fun syncReadAndTtsProgress(book: Book,
                                       progressJson: String,
                                       updateTime: Long,
                                       isTtsProgressUpdate: Boolean)
    {
        val bookId = book.bookId
        // Local-only books and guest sessions stop here, before any progress parsing.
        if (book.isLocalOnlyBook) {
            Logger.d(TAG, "syncReadAndTtsProgress: is local only book, no need to sync reading progress: bookId=$bookId")
            return
        }

        if (communicator.isNotMemberLogin) {
            Logger.d(TAG, "syncReadAndTtsProgress: not member login, no need to sync reading progress: bookId=$bookId")
            return
        }

        // Each kind of progress is checked against the other one: a TTS update against the reading
        // progress, a reading update against the TTS progress, which is empty when no TTS progress
        // exists. An equal value still syncs.
        val compareProgress = if (isTtsProgressUpdate) book.progress else (book.ttsProgress ?: "")
        val newReadProgress = ReadingProgressUtils.parseToReadProgress(progressJson)
        val compareReadProgress = ReadingProgressUtils.parseToReadProgress(compareProgress)
        if (newReadProgress.progress < compareReadProgress.progress) {
            Logger.d(TAG, "syncReadAndTtsProgress: progress is smaller, no need to sync isTts=$isTtsProgressUpdate")
            return
        }
        Logger.d(TAG, "syncReadAndTtsProgress: use it! isTtsProgress=$isTtsProgressUpdate")
        val progressInfo = ReadingProgress(bookId, progressJson, updateTime)
        readingProgressHandler.updateReadingProgress(progressInfo)
    }

    private suspend fun updateDBBookAndMemory(book: Book) {
        val oldList = (_dbBookListFlow.value ?: emptyList()).toMutableList()
        // The in-memory list is only changed when the book is already in it, but the database
        // write happens either way.
        val index = oldList.indexOfFirst { it.bookId == book.bookId }
        if (index >= 0) {
            oldList[index] = book
            _dbBookListFlow.value = oldList
        }
        updateDBBook(book)
    }

    private suspend fun updateDbBookGroupId(bookId: String, groupId: Int?) {
        Logger.d(TAG, "updateDbBookGroupId: bookId=$bookId, groupId=$groupId")
        val updatedBook = getBookById(bookId)
        // A missing book or an unchanged group returns early, so updatedAtMillis is not bumped for
        // a no-op.
        if (updatedBook == null || updatedBook.groupId == groupId) {
            return
        }
        updatedBook.groupId = groupId
        updatedBook.updatedAtMillis = currentTimeMillisProvider()
        updateDBBook(updatedBook)
    }

    private fun updateConvertedBookDownloadState(bookId: String, newDownloadState: DownloadState, localFilePath: String? = null) {
        val updatedBook = getBookById(bookId) ?: return
        // Only a real state change writes or notifies. A null localFilePath keeps the path the
        // book already has.
        if (updatedBook.downloadState != newDownloadState) {
            updatedBook.downloadState = newDownloadState
            localFilePath?.let { updatedBook.localFilePath = it }
            // The database write runs on the IO scope without being awaited, so observers can be
            // notified before it finishes.
            applicationScope.launch { updateDBBook(updatedBook) }
            _updateBookFlow.tryEmit(updatedBook)
        }
    }

    private suspend fun updateDBBook(book: Book) {
        bookDatabaseSource.insert(book.toBookEntity())
    }

    private fun updateThirdPartyBookDownloadStateAndNotify(key: ThirdPartyBookKey, newState: ThirdPartyBookDownloadState) {
        val oldState = thirdPartyBookDownloadStateMap[key]
        // Canceled is sticky for a key: only a reset to Idle may replace it, so late progress or
        // completion callbacks from a cancelled download are dropped.
        if (oldState == ThirdPartyBookDownloadState.Canceled
            && newState != ThirdPartyBookDownloadState.Idle // 允许回到初始状态
        ) {
            Logger.d(TAG, "third party book download already canceled, can't changed to other state")
            return
        }
        thirdPartyBookDownloadStateMap[key] = newState
        _thirdPartyBookDownloadStateFlow.tryEmit(Pair(key, newState))
    }

    private suspend fun updateImportingBook(bookId: String, resultData: ImportPrepareResultData, processData: ImportProcessData, localBook: Book) {
        Logger.d(TAG, "updateImportingBook localBook=$localBook")
        // A book that cannot sync business data yet gets a copy marked Importing and
        // METADATA_SYNCED, then business sync starts; this branch returns before submittedFileName
        // or the processData state is applied.
        if (processData.currentStep == UploadStep.Metadata && !localBook.canSyncBusinessData()) {
            // 1. 本地文件先更新元数据，只更新state和syncState状态
            val importingLocalBook = localBook.copy(importState = ImportState.Importing, syncState = BookSyncState.METADATA_SYNCED)
            replaceMemoryBook(importingLocalBook)
            updateDBBook(importingLocalBook)
            _updateBookFlow.tryEmit(importingLocalBook)

            // 2.  开始同步
            onBookBusinessSyncReady(bookId)
            return
        }
        localBook.submittedFileName = resultData.submittedFileName

        // GuestComplete is kept as it is, so a later import step never overwrites it.
        if (localBook.importState != ImportState.GuestComplete) {
            localBook.importState = processData.importState
        }
        else {
            Logger.d(TAG, "updateImportingBook: in GuestComplete state, no need to update newState=${processData.importState}")
        }
        updateDBBook(localBook)
        _updateBookFlow.tryEmit(localBook)
    }
}
