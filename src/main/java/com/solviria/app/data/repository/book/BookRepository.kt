/*
 * Keeps the app's bookshelf in memory and in step with the local database, the example-book
 * preferences and the server. Database books and example books sit in two nullable state flows,
 * and the init block merges them into a sorted, versioned display list plus two lookup maps once
 * both are non-null. Changes arrive from three places: server sync (handleSyncBookList merges
 * remote books into the local ones, then handleSyncAndAutoAction starts retries, downloads and
 * re-uploads), the import handler through its collectors, and user actions such as rename, pin,
 * delete, group moves and cover changes. Most writers replace the memory list, write the database
 * and emit the changed book on _updateBookFlow. loadBookList must run before the display list or
 * getBookById can see any book.
 */
package com.solviria.app.data.repository.book

import analytics.AnalyticsHandler
import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.Log
import app.service.ServiceLocator
import bookimport.BookImportAnalytics
import com.blankj.utilcode.util.FileUtils
import com.solviria.app.core.extensions.normalizeText
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.convertError
import com.solviria.app.core.model.convertFailure
import com.solviria.app.core.model.mapResult
import com.solviria.app.core.model.toFailureOrNull
import com.solviria.app.core.utils.FileMetadata
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.core.utils.sharedFlow
import com.solviria.app.data.datasource.local.book.db.BookDbDataSource
import com.solviria.app.data.datasource.local.book.example.BookPrefDataSource
import com.solviria.app.data.datasource.local.book.file.BookFileDataSource
import com.solviria.app.data.datasource.local.group.db.GroupDataSource
import com.solviria.app.data.datasource.remote.book.api.BookApiDataSource
import com.solviria.app.data.datasource.remote.group.GroupRemoteDataSource
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.model.domain.book.BookListWrapper
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.model.domain.book.RecommendCover
import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.BatchImportProgressEvent
import com.solviria.app.data.model.domain.book.importing.ImportProcessData
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareProcessData
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareResultData
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareState
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookDownloadState
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookKey
import com.solviria.app.data.model.dto.request.AddBookRequest
import com.solviria.app.data.model.dto.request.CustomizationRequest
import com.solviria.app.data.model.dto.request.PinBookRequest
import com.solviria.app.data.model.dto.request.QueryRecommendCoverRequest
import com.solviria.app.data.model.dto.response.CustomizationDTO
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.mapper.toBook
import com.solviria.app.data.model.mapper.toBookEntity
import com.solviria.app.data.preference.searchcontent.ISearchContentPreference
import com.solviria.app.data.repository.book.handler.importing.AlreadyImportingException
import com.solviria.app.data.repository.book.handler.importing.BookImportHandler
import com.solviria.app.data.repository.book.handler.importing.IBookImportHandler
import com.solviria.app.data.repository.book.handler.importing.UploadStep
import com.solviria.app.data.repository.book.handler.progress.IReadingProgressSyncHandler
import com.solviria.app.data.repository.book.handler.progress.ReadingProgress
import com.solviria.app.data.repository.book.handler.progress.ReadingProgressSyncHandler
import com.solviria.app.data.repository.book.handler.progress.ReadingProgressUtils
import com.solviria.app.data.repository.book.handler.sync.BookSyncHandler
import com.solviria.app.data.repository.book.handler.sync.IBookSyncHandler
import com.solviria.app.extensions.toShareBook
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.data.db.manager.AppDBManager
import com.solviria.data.model.book.BookSource
import com.solviria.data.model.book.BookSyncState
import com.solviria.mid.commonbiz.upload.FileUploadBus
import download.DownloaderProvider
import fileutil.FileNameUtils
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import lifecycle.AppLifecycleManager
import logging.Logger
import storage.AppDirectoryManager
import analytics.ThirdPartyImportAnalytics

/**
 * Every timestamp written to a book comes from currentTimeMillisProvider; the only direct
 * System.currentTimeMillis call is for the temporary cover file name.
 */
class BookRepository(
    internal val appContext: Context,
    private val applicationScope: CoroutineScope,
    private val appDirectoryManager: AppDirectoryManager,
    private val bookFileLocalSource: BookFileDataSource,
    private val fileUploadBus: FileUploadBus,
    private val bookApiDataSource: BookApiDataSource,
    private val appDBManager: AppDBManager,
    private val bookDatabaseSource: BookDbDataSource,
    internal val exampleBookSource: BookPrefDataSource,
    private val appLifecycleManager: AppLifecycleManager,
    internal val analyticsHandler: AnalyticsHandler,
    private val groupApiDataSource: GroupRemoteDataSource,
    private val groupDatabaseSource: GroupDataSource,
    internal val communicator: IBookRepository.ICommunicator,
    private val searchContentPreference: ISearchContentPreference,
    private val currentTimeMillisProvider: () -> Long,
) : IBookRepository, IBookRepositoryDelegate {

    companion object {
        private const val TAG = "BookRepository"
    }

    /**
     * The handler receives this repository as its delegate, so import progress can call back into
     * the memory list and database helpers below.
     */
    internal val bookImportHandler: IBookImportHandler =
        BookImportHandler(
            bookFileLocalSource,
            fileUploadBus,
            bookApiDataSource,
            appDirectoryManager,
            this,
            currentTimeMillisProvider,
        )
    /**
     * Downloads of converted books use the "book" download type, and cancelBookDownloads cancels
     * by that same string.
     */
    private val bookDownloader: IDownloader = DownloaderProvider.createBookDownloader()
    /**
     * The handler's syncBookListFlow is collected in init and feeds onSyncBookListEmitted.
     */
    private val bookSyncHandler: IBookSyncHandler =
        BookSyncHandler(applicationScope, bookApiDataSource, this)
    /**
     * syncReadAndTtsProgress queues progress here; cancelSyncAllReadingProgress clears the queue
     * and forceSyncAllReadingProgress flushes it.
     */
    private val readingProgressHandler: IReadingProgressSyncHandler =
        ReadingProgressSyncHandler(bookApiDataSource)
    /**
     * Null means the database list has not been loaded yet, and the combine in init emits nothing
     * until both this flow and the example flow hold a list. A StateFlow skips values equal to the
     * current one, so a change is published only when a list unequal to the current one is
     * assigned.
     */
    internal val _dbBookListFlow = MutableStateFlow<List<Book>?>(null)
    /**
     * Holds the example books read from preferences; it is set only by loadBookList and
     * loadExampleBookList.
     */
    internal val _exampleBookListFlow = MutableStateFlow<List<Book>?>(null)
    /**
     * Rebuilt only inside the combine in init, which runs on a separate Default-dispatcher scope,
     * so it can briefly trail the two flows; getBookById falls back to the flows for that reason.
     */
    private var allBookMap = mapOf<String, Book>()
    /**
     * Keyed by s3Id and holding only OpenLibrarySource books; if two share an s3Id, associateBy
     * keeps the later one in sorted order.
     */
    private var openLibraryBookWithS3IdMap = mapOf<String, Book>()
    /**
     * The version grows by one on each rebuild, so two wrappers holding the same books still count
     * as different values.
     */
    private val _allDisplayBookListWrapperFlow = MutableStateFlow(BookListWrapper(emptyList()))
    private val allDisplayBookListWrapperFlow = _allDisplayBookListWrapperFlow.asStateFlow()
    /**
     * Carries import-preparation progress; importBooks also emits a Complete value here when
     * callers ask for no per-file state.
     */
    internal val _importPrepareProcessDataFlow = sharedFlow<ImportPrepareProcessData>()
    private val importPrepareProcessDataFlow =
        _importPrepareProcessDataFlow.asSharedFlow()
    /**
     * Replay of one plus one extra slot lets tryEmit work from non-suspending code and gives new
     * subscribers the latest changed book. tryEmit returns false instead of suspending when a
     * subscriber has not yet taken both buffered values, and no caller here checks that result.
     */
    internal val _updateBookFlow = MutableSharedFlow<Book>(replay = 1, extraBufferCapacity = 1)
    private val updateBookFlow = _updateBookFlow.asSharedFlow()
    /**
     * Last known download state per third-party key. Once a key is Canceled,
     * updateThirdPartyBookDownloadStateAndNotify accepts only Idle for it.
     */
    private val thirdPartyBookDownloadStateMap = mutableMapOf<ThirdPartyBookKey, ThirdPartyBookDownloadState>()
    private val _thirdPartyBookDownloadStateFlow = sharedFlow<Pair<ThirdPartyBookKey, ThirdPartyBookDownloadState>>()
    private val thirdPartyBookDownloadStateFlow = _thirdPartyBookDownloadStateFlow.asSharedFlow()
    /**
     * Default MutableSharedFlow settings: no replay and no buffer, so only subscribers present at
     * emission time receive a value.
     */
    private val _bookIdChangeFlow = MutableSharedFlow<Pair<String, String>>()
    private val bookIdChangeFlow = _bookIdChangeFlow.asSharedFlow()
    /**
     * Used by moveBooksToGroup for server-side group moves and by syncAllGroupList.
     */
    private val libraryGroupRepository: ILibraryGroupRepository =
        LibraryGroupRepository(
            applicationScope,
            groupApiDataSource,
            groupDatabaseSource,
        )

    init {
        // Merges database books with example books once both lists are loaded.
        combine(_dbBookListFlow, _exampleBookListFlow) { dbBookList, exampleBookList ->
            Logger.log(
                TAG,
                "combine: dbBookList.size=${dbBookList?.size} exampleBookList.size=${exampleBookList?.size}",
            )
            // For example, loadBookList sets the database flow first, so the combine sees (list,
            // null) and yields null; the next emission, after the example list is set, builds the
            // real wrapper.
            if (dbBookList != null && exampleBookList != null) {
                (dbBookList + exampleBookList).filter { it.bookStatus != BookStatus.DELETED }.also {
                    // allBookMap is built from the filtered list before sorting; only the display
                    // list and openLibraryBookWithS3IdMap use the sorted order.
                    allBookMap = it
                        .associateBy { book -> book.bookId }
                }.let { sortBookList(it) }.let { sortedAllList ->
                    openLibraryBookWithS3IdMap = sortedAllList.filter {
                        it.bookSource == BookSource.OpenLibrarySource
                    }.associateBy { it.s3Id }
                    Logger.log(TAG, "combine: sortedAllList.size=${sortedAllList.size}")
                    // The version is read from the current display value, so it keeps growing
                    // across both this combine and refreshDisplayBookList.
                    BookListWrapper(sortedAllList, _allDisplayBookListWrapperFlow.value.version + 1)
                }
            } else {
                null
            }
        }.onEach { combineData ->
            if (combineData == null) return@onEach
            _allDisplayBookListWrapperFlow.value = combineData
        }.launchIn(CoroutineScope(Dispatchers.Default))
        applicationScope.launch {
            // Every display wrapper, including the first empty one, goes to
            // BookListAnalyticsCollector.
            _allDisplayBookListWrapperFlow.collect(BookListAnalyticsCollector(this@BookRepository))
        }
        applicationScope.launch {
            // collectLatest cancels the handling of the previous database state if a new state
            // arrives before it finishes.
            appDBManager.databaseStateFlow().collectLatest { onDatabaseStateChanged(it) }
        }
        applicationScope.launch {
            // collectLatest here likewise cancels a sync-list handling still in progress when a
            // newer list arrives.
            bookSyncHandler.syncBookListFlow.collectLatest { onSyncBookListEmitted(it) }
        }
        applicationScope.launch {
            // App lifecycle events are passed to ReadingProgressSyncCollector, which receives the
            // repository itself.
            appLifecycleManager.lifecycleFlow().collect(ReadingProgressSyncCollector(this@BookRepository))
        }
    }

    private val thirdPartyBookDownloader: IDownloader = DownloaderProvider.createThirdPartyDownloader()

    /**
     * Shared by the classic-library and open-library adds. A null request fails with -1 and a
     * success with an empty list becomes EmptyData; otherwise the first returned book is put at
     * the top of the memory list and the database, and a server sync is requested. A non-success
     * result keeps its own failure through toFailureOrNull, with a generic Failed as the fallback.
     */
    private suspend fun addCommonBookToBookshelf(
        addBookRequest: AddBookRequest?,
        bookSource: BookSource,
    ): Result<Book> {
        addBookRequest ?: return Result.Failed(-1, "addBookRequest is null")
        val addResult = bookApiDataSource.addBook(addBookRequest)
        return if (addResult is Result.Success) {
            val bookDtoList = addResult.data
            if (bookDtoList.isEmpty()) {
                return Result.EmptyData()
            }

            // Only the first returned book is used, even if the server returns several.
            val addedBook = bookDtoList[0].toBook(
                bookSource = bookSource,
                bookType = BookType.NORMAL
            )
            addDBBook(0, addedBook)
            // The sync brings the server's view of the newly added book back through
            // handleSyncBookList.
            manualSyncBookList()

            Result.Success(addedBook)
        } else {
            addResult.toFailureOrNull() ?: Result.Failed(-1, "addBookRequest is null")
        }
    }

    /**
     * Unknown ids, local-only books and example books all return false, so queryRecommendCover,
     * selectCover and uploadCustomCover reject them before any network call.
     */
    private fun canChangeRemoteCover(bookId: String): Boolean {
        val book = getBookById(bookId) ?: return false
        return !book.isLocalOnlyBook() && !book.isExampleBook
    }

    // 更改书籍时，同步更新数据库里的对应数据
    private suspend fun checkAndRenameDbBook(
        bookId: String,
        newBookTitle: String,
        newAuthor: String
    ): Result<Any> {
        Logger.debug(
            TAG,
            "checkAndRenameDbBook: bookId=$bookId, newBookTitle=$newBookTitle, newAuthor=$newAuthor"
        )
        val book = getBookById(bookId)
        // 本地临时书，没在线上创建过，所以不必更改线上数据
        val remoteUpdateResult = if (book == null || !book.isLocalOnlyBook()) {
            bookApiDataSource.renameBook(bookId, newBookTitle, newAuthor)
        } else {
            Result.Success(Unit)
        }

        // The local rename happens only after the server (or the local-only shortcut) succeeds;
        // renameDbBook does nothing if the id is not in memory.
        if (remoteUpdateResult is Result.Success) {
            renameDbBook(bookId, newBookTitle, newAuthor)
        }

        return remoteUpdateResult
    }

    internal fun cancelBookDownloads() {
        Logger.debug(TAG, "cancelBookDownloads")
        bookDownloader.cancel("book")
    }

    /**
     * 清空所有阅读进度同步任务
     */
    internal fun cancelSyncAllReadingProgress() {
        Logger.debug(TAG, "cancelSyncAllReadingProgress")
        readingProgressHandler.clear()
    }

    /**
     * 检查并删除已转换书籍的[Book]文件资源
     */
    internal fun checkAndDeleteImportBookUselessFileResource(book: Book) {
        val importState = book.importState
        if (book.shouldConvertType()) {
            Logger.debug(TAG, "checkAndDeleteImportBookUselessFileResource: should convert type=${book.sourceFileType}")
            if (importState == ImportState.Complete) {
                val sourceFilePath = book.sourceFilePath
                Logger.debug(TAG, "checkAndDeleteImportBookUselessFileResource: sourceFilePath=$sourceFilePath")
                FileUtils.delete(sourceFilePath)
            } else {
                Logger.debug(TAG, "checkAndDeleteImportBookUselessFileResource: can't delete source file. importState=$importState")
            }
        } else {
            Logger.debug(TAG, "checkAndDeleteImportBookUselessFileResource: shouldn't convert type=${book.sourceFileType}, can't delete file resource")
        }
    }

    /**
     * Copies the picked image into a cache subfolder so it can be uploaded as a File. It returns
     * null when the content resolver gives no stream or when any exception is thrown;
     * uploadCustomCover deletes the copy afterwards.
     */
    private fun copyCoverUriToUploadFile(bookId: String, coverUri: Uri): File? {
        return try {
            val uploadDir = File(appContext.cacheDir, "book_cover_upload").apply {
                if (!exists()) {
                    mkdirs()
                }
            }
            // Every character outside letters, digits, underscore and hyphen becomes an
            // underscore; for example "a/b c" becomes "a_b_c", which keeps the id from adding path
            // separators to the file name.
            val safeBookId = bookId.replace(Regex("[^A-Za-z0-9_-]"), "_")
            // The timestamp makes each upload file name distinct, so repeated uploads for the same
            // book do not overwrite each other's copy.
            val targetFile = File(uploadDir, "cover_${safeBookId}_${System.currentTimeMillis()}.jpg")
            // use returns the byte count from copyTo, which is never null, so the elvis return
            // fires only when openInputStream itself returns null.
            appContext.contentResolver.openInputStream(coverUri)?.use { inputStream ->
                targetFile.outputStream().use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            } ?: return null
            targetFile
        } catch (e: Exception) {
            Logger.error(TAG, "copyCoverUriToUploadFile: e=${Log.getStackTraceString(e)}")
            null
        }
    }

    /**
     * 删除书籍文件资源（含封面）
     */
    private fun deleteBookFileResource(book: Book) {
        val localFilePath = book.localFilePath
        Logger.debug(TAG, "deleteBookFileResource: localFilePath=$localFilePath")
        FileUtils.delete(localFilePath)

        val cover = book.cover
        Logger.debug(TAG, "deleteBookFileResource: cover=$cover")
        FileUtils.delete(cover)

        // 删除pdf,txt的epub解析缓存文件
        val epubCacheFilePath = localFilePath.replace(".pdf", ".epub", ignoreCase = false)
        FileUtils.delete(epubCacheFilePath)

        val txtEpubCacheFilePath = localFilePath.replace(".txt", ".epub", ignoreCase = false)
        FileUtils.delete(txtEpubCacheFilePath)
    }

    /**
     * 删除当前书籍阅读伴生的 cache
     */
    private fun deleteBookReaderCache(bookId: String, filePath: String) {
        applicationScope.launch {
            // The fully qualified call reaches the package-level function of the same name; an
            // unqualified call here would resolve to this member and recurse.
            com.solviria.app.data.repository.book.deleteBookReaderCache(bookId, filePath)
        }
    }

    private fun deleteBookResourceAndCache(book: Book) {
        deleteBookFileResource(book)
        deleteBookReaderCache(book.bookId, book.localFilePath)
    }

    /**
     * Only ids of books known in memory that are not local-only are sent to the server; unknown
     * and local-only ids are still removed locally. A server failure is returned as a false-typed
     * failure before anything local is touched, and an exception during the local removal becomes
     * Result.Error.
     */
    private suspend fun deleteBooksFromDb(bookIds: List<String>): Result<Boolean> {
        val removeRemoteResultList = bookIds.mapNotNull {
            val book = getBookById(it)
            if (book == null || book.isLocalOnlyBook()) {
                return@mapNotNull null
            }
            it
        }
        val deleteResult = if (removeRemoteResultList.isEmpty()) {
            // 没有线上书籍可移除，直接返回成功状态
            Result.Success(Unit)
        } else {
            bookApiDataSource.deleteBooks(removeRemoteResultList)
        }
        if (deleteResult !is Result.Success<*>) {
            return deleteResult.convertFailure(false)
        }
        return try {
            deleteDBBookListByIds(bookIds)
            Result.Success(true)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    // 删除数据库里的BookList，然后添加新Book到数据库
    private suspend fun deleteDBBookListAndAddDBBook(bookIds: List<String>, addedBook: Book) {
        val currentList = _dbBookListFlow.value
            ?.filterNot { bookIds.contains(it.bookId) }
            ?.toMutableList()
            ?: mutableListOf()
        currentList.add(0, addedBook)
        _dbBookListFlow.value = currentList
        bookDatabaseSource.deleteByIds(bookIds)

        val addBookEntity = addedBook.toBookEntity()
        bookDatabaseSource.update(addBookEntity)
    }

    // 把书籍插入到列表开头和数据库中
    internal suspend fun addDBBook(index: Int, book: Book) {
        Logger.debug(TAG, "addDBBook: index=$index, bookId=${book.bookId}")

        val currentList = _dbBookListFlow.value
            ?.toMutableList()
            ?: mutableListOf()
        currentList.add(0, book)
        _dbBookListFlow.value = currentList

        bookDatabaseSource.update(book.toBookEntity())
    }

    /**
     * 分析格式转换结果
     */
    private fun analyticsConvertResult(convertResultMap: Map<String, AnalyticsConvertResult>) {
        if (convertResultMap.isEmpty()) {
            return
        }

        for (item in convertResultMap.entries) {
            val convertSuccess = item.value.isBookConvertSuccess
            val bookSource = item.value.bookSource
            if (bookSource == BookSource.UserImport) {
                ServiceLocator.get(BookImportAnalytics::class.java).trackConvertResult(
                    item.key,
                    convertSuccess
                )
            } else if (bookSource == BookSource.OpenLibrarySource || bookSource is BookSource.ThirdPartySource) {
                ServiceLocator.get(ThirdPartyImportAnalytics::class.java).trackThirdPartyConvert(
                    item.value.fileType,
                    bookSource.sourceName
                )
            }
        }
    }

    /**
     * 分析资源导入
     */
    internal fun analyticsResultImportStatus(
        resultData: ImportPrepareResultData,
        importSuccessBook: Book?
    ) {
        val bookSource = resultData.bookSource
        if (bookSource == BookSource.UserImport) {
            ServiceLocator.get(BookImportAnalytics::class.java).trackImportResult(
                BookImportAnalytics.ImportResultEvent(
                    importSuccessBook?.bookId,
                    importSuccessBook != null,
                    resultData.extension,
                    resultData.fileSize
                )
            )
        } else if ((bookSource == BookSource.OpenLibrarySource || bookSource is BookSource.ThirdPartySource) && importSuccessBook != null) {
            ServiceLocator.get(ThirdPartyImportAnalytics::class.java).trackThirdPartyImport(resultData.extension, bookSource.sourceName)
        }
    }

    /**
     * Merges a server book list into the memory database list. New server books are inserted, and
     * existing ones are merged when the server copy is not older or differs in status or title.
     * Books newly deleted on the server lose their files, and convert results are reported. The
     * database write and memory replacement run in a coroutine, followed by
     * handleSyncAndAutoAction.
     */
    internal fun handleSyncBookList(syncBookList: List<Book>) {
        Logger.i(TAG, "handleSyncBookList")

        // A snapshot of the memory list taken at the start; later steps compare against these ids
        // to find books added while the sync was running.
        val dbBookDataMap = mutableMapOf<String, Book>()
        _dbBookListFlow.value?.let {
            for (book in it) {
                dbBookDataMap[book.bookId] = book
            }
        }
        // 最终更新的db书籍list
        val bookListForInsertOrUpdateToDB = mutableListOf<Book>()
        // 最终更新的db book map
        val bookDataMapForInsertOrUpdateToDB = mutableMapOf<String, Book>(
            *dbBookDataMap.map { it.key to it.value }.toTypedArray()
        )

        // 因为云上删除的需要本地的更新删除
        val bookListForDeleteOnlyFromMemAndLocalFile = mutableListOf<Book>()

        val analyticsConvertResultMap = mutableMapOf<String, AnalyticsConvertResult>()
        for (syncBook in syncBookList) {
            val bookId = syncBook.bookId
            // syncBook根据ID在db中获取不到，则对应的操作是 插入
            if (dbBookDataMap[bookId] == null) {
                // A server book whose source md5 matches an import still running is skipped for
                // this sync round.
                if (bookImportHandler.isBookImportingByMd5(syncBook.sourceFileMd5)) {
                    Logger.w(
                        TAG,
                        "handleSyncBookList: current synced book maybe importing md5=${syncBook.sourceFileMd5}"
                    )
                    continue
                }

                // A server book that is deleted and unknown locally is never inserted.
                if (syncBook.bookStatus == BookStatus.DELETED) {
                    continue
                }
                val insertBook = syncBook.copy(
                    bookSyncState = BookSyncState.SERVER_CONFIRMED
                )
                bookListForInsertOrUpdateToDB.add(insertBook)
                bookDataMapForInsertOrUpdateToDB[bookId] = insertBook
            } else {
                // 本地存在的书，需要对本地数据和云端同步进行比较判断操作
                val dbBook = dbBookDataMap[bookId]!!
                // 云端更新时间不早于本地，或 syncBook 的状态是删除
                // 只要状态不同
                // 书名不同
                if (dbBook.updatedAtMillis <= syncBook.updatedAtMillis
                    || syncBook.bookStatus == BookStatus.DELETED
                    || dbBook.bookStatus != syncBook.bookStatus
                    || dbBook.title != syncBook.title
                ) {
                    val mergedBook = mergeBook(syncBook, dbBook)
                    bookListForInsertOrUpdateToDB.add(mergedBook)
                    bookDataMapForInsertOrUpdateToDB[bookId] = mergedBook
                }

                // 本地阅读进度较新时，以本地进度同步
                if (dbBook.lastReadAtMillis > syncBook.lastReadAtMillis) {
                    // The local progress is pushed to the server only; needToUpdateDB is false
                    // because the database already holds it, and the login and local-only checks
                    // in syncReadAndTtsProgress still apply.
                    handleReaderUpdateProgress(bookId, dbBook.progress, false)
                }

                // 删除书籍，直接删除本地文件和书籍缓存
                if (syncBook.bookStatus == BookStatus.DELETED
                    && dbBook.bookStatus != BookStatus.DELETED
                ) {
                    bookListForDeleteOnlyFromMemAndLocalFile.add(dbBook)
                }

                // A convert result is reported once, when the local book was still waiting and the
                // server reports either success or failure.
                if (dbBook.isBookWaitingForConvert
                    && (syncBook.isBookConvertSuccess || syncBook.isBookConvertFailed)
                ) {
                    analyticsConvertResultMap[dbBook.bookId] =
                        AnalyticsConvertResult(
                            dbBook.sourceFileType,
                            syncBook.isBookConvertSuccess,
                            dbBook.bookSource
                        )
                }
            }
        }
        // The entities are built from this round's books before the coroutine starts, so later
        // edits to those books do not change what is inserted.
        val bookEntityListForInsertOrUpdate =
            bookListForInsertOrUpdateToDB.map { it.toBookEntity() }
        // Files are deleted right away; only the reader-cache part of the cleanup runs in its own
        // coroutine.
        bookListForDeleteOnlyFromMemAndLocalFile.forEach { book ->
            deleteBookResourceAndCache(book)
        }

        analyticsConvertResult(analyticsConvertResultMap)
        applicationScope.launch {
            bookDatabaseSource.insertAll(bookEntityListForInsertOrUpdate)

            // 获取同步期间新加入内存列表的书籍
            val remainingBooksToBeUpdated = _dbBookListFlow.value?.associateByTo(
                mutableMapOf(),
                keySelector = { it.bookId },
                valueTransform = { it }
            )
                ?.minus(dbBookDataMap.keys)

            if (remainingBooksToBeUpdated?.isNotEmpty() == true) {
                Logger.i(
                    TAG,
                    "handleSyncBookList: addedEntries=$remainingBooksToBeUpdated"
                )
                bookDataMapForInsertOrUpdateToDB.putAll(remainingBooksToBeUpdated)
            }
            replaceMemoryDBBookList(bookDataMapForInsertOrUpdateToDB.values.toList())
            // The auto actions run 200 ms after the memory list is replaced and read that replaced
            // list.
            delay(200)
            handleSyncAndAutoAction()
        }
    }

    /**
     * Scans the memory database list into four groups: books whose convert state must be polled,
     * failed native imports to retry, converted native books to download, and guest-completed
     * books to re-upload now that a member is logged in. Deleted books are skipped. Retries and
     * re-uploads each get their own coroutine, while downloadBook launches its own.
     */
    private fun handleSyncAndAutoAction() {
        Logger.i(TAG, "handleSyncAndAutoAction")
        val needToSyncBookMap = mutableMapOf<String, Book>()
        val needToAutoImportBookMap = mutableMapOf<String, Book>()
        val needToAutoDownloadBooksMap = mutableMapOf<String, Book>()
        val dbStoredBookList = (_dbBookListFlow.value ?: emptyList()).toMutableList()
        val needToReUploadWhenMemberLoginBooksMap = mutableMapOf<String, Book>()

        dbStoredBookList.forEach { book ->
            val bookId = book.bookId
            if (book.isBookDeleted()) return@forEach

            if (book.isImportStateNeedSync && book.isBookWaitingForConvert) {
                needToSyncBookMap[bookId] = book
            }

            if (book.isImportedByNative) {
                val isConvertible = bookFileLocalSource.isConvertible(extension = book.sourceFileType.extension)
                val importState = book.importState
                // Only native imports of a type that is not convertible and in a Failed state are
                // retried automatically.
                if (!isConvertible && importState is ImportState.Failed) {
                    needToAutoImportBookMap[bookId] = book
                }
                val isBookConvertSuccess = book.isBookConvertSuccess
                val downloadState = book.downloadState
                // Example: a convertible native import whose conversion succeeded and whose
                // download state is Idle is downloaded; the same book in a Failed download state
                // waits for a manual retry.
                if (isConvertible && isBookConvertSuccess && downloadState == DownloadState.Idle) {
                    needToAutoDownloadBooksMap[bookId] = book
                }
            }

            // !isNotMemberLogin means a member is logged in; books with a running import job for
            // the same id are left alone.
            if (!communicator.isNotMemberLogin() && book.importState == ImportState.GuestComplete
                && !bookImportHandler.containsImportingJobs(bookId = bookId)
            ) {
                needToReUploadWhenMemberLoginBooksMap[bookId] = book
            }
        }
        // All books waiting for conversion are passed to the sync handler in one map.
        bookSyncHandler.updateNeedSyncBookMap(needToSyncBookMap = needToSyncBookMap)

        val needToAutoImportBookIdSet = needToAutoImportBookMap.keys
        Logger.i(
            TAG,
            "handleSyncAndAutoAction: needToAutoImportBookIdSet=${needToAutoImportBookIdSet}"
        )
        needToAutoImportBookIdSet.forEach { needToAutoImportBookId ->
            applicationScope.launch {
                retryImportIfNeeded(needToAutoImportBookMap, needToAutoImportBookId)
            }
        }

        val needToAutoDownloadBookIdSet = needToAutoDownloadBooksMap.keys
        Logger.i(
            TAG,
            "handleSyncAndAutoAction: needToAutoDownloadBookIdSet=$needToAutoDownloadBookIdSet"
        )
        needToAutoDownloadBookIdSet.forEach { needToAutoDownloadBookId ->
            downloadBook(bookId = needToAutoDownloadBookId)
        }

        val needToReUploadWhenMemberLoginBookIdSet = needToReUploadWhenMemberLoginBooksMap.keys
        Logger.i(
            TAG,
            "handleSyncAndAutoAction: needToReUploadWhenMemberLoginBookIdSet=$needToReUploadWhenMemberLoginBookIdSet"
        )
        needToReUploadWhenMemberLoginBookIdSet.forEach { bookId ->
            applicationScope.launch {
                reUploadBookOnMemberLogin(needToReUploadWhenMemberLoginBooksMap, bookId)
            }
        }
    }

    /**
     * Unknown ids are ignored. Normal books can have the progress written to the database and are
     * then offered to server sync; example books are stored in preferences only and never synced.
     */
    private fun handleReaderUpdateProgress(
        bookId: String,
        locatorJsonString: String,
        needToUpdateDB: Boolean,
    ) {
        Logger.d(
            TAG,
            "handleReaderUpdateProgress: bookId=$bookId, locatorJsonString=$locatorJsonString," +
                    " needToUpdateDB=$needToUpdateDB"
        )
        val book = getBookById(bookId)
        if (book == null) {
            return
        }
        val bookType = book.bookType
        // One timestamp is used for both the local write and the server sync, so the two share the
        // same update time.
        val updateTime: Long = currentTimeMillisProvider.invoke()
        when (bookType) {
            BookType.NORMAL -> {
                if (needToUpdateDB) {
                    handleUpdateDBBookProgress(book, locatorJsonString, updateTime)
                }
                syncReadAndTtsProgress(book, locatorJsonString, updateTime, false)
            }

            BookType.EXAMPLE -> {
                handleUpdateExampleBookProgress(book, locatorJsonString, updateTime)
            }
        }
    }

    /**
     * Same flow as handleReaderUpdateProgress, but for the text-to-speech position.
     */
    private fun handleReaderUpdateTtsProgress(
        bookId: String,
        ttsLocatorJsonString: String,
        needToUpdateDB: Boolean,
    ) {
        Logger.d(
            TAG,
            "handleReaderUpdateTtsProgress: bookId=$bookId, locatorJsonString=$ttsLocatorJsonString," +
                    " needToUpdateDB=$needToUpdateDB"
        )
        val book = getBookById(bookId)
        if (null == book) {
            return
        }
        val bookType = book.bookType
        val updateTime: Long = currentTimeMillisProvider.invoke()
        when (bookType) {
            BookType.NORMAL -> {
                if (needToUpdateDB) {
                    handleUpdateDBBookTtsProgress(book, ttsLocatorJsonString, updateTime)
                }
                syncReadAndTtsProgress(book, ttsLocatorJsonString, updateTime, true)
            }

            BookType.EXAMPLE -> {
                handleUpdateExampleBookTtsProgress(book, ttsLocatorJsonString, updateTime)
            }
        }
    }

    /**
     * The database write runs in its own coroutine, so the caller returns before the progress is
     * stored.
     */
    private fun handleUpdateDBBookProgress(book: Book, locatorJsonString: String, updateTime: Long) {
        Logger.i(
            TAG,
            "handleUpdateDBBookProgress: bookId=${book.bookId}, locatorJsonString=$locatorJsonString"
        )
        applicationScope.launch {
            updateBookProgress(book, locatorJsonString, updateTime)
        }
    }

    private fun handleUpdateDBBookTtsProgress(
        book: Book,
        locatorJsonString: String,
        updateTime: Long,
    ) {
        Logger.i(
            TAG,
            "handleUpdateDBBookTtsProgress: bookId=${book.bookId}, locatorJsonString=$locatorJsonString"
        )
        applicationScope.launch {
            updateDbBookTtsProgress(book, locatorJsonString, updateTime)
        }
    }

    /**
     * Flushes every queued progress update through the progress handler.
     */
    internal fun forceSyncAllReadingProgress() {
        Logger.i(TAG, "forceSyncAllReadingProgress")
        readingProgressHandler.forceSyncAll()
    }

    // 先在书库列表中查找，找不到再到示例书籍列表中查找
    private fun getBookByLocalFilePath(localFilePath: String): Book? {
        Logger.i(TAG, "getBookByLocalFilePath: localFilePath=$localFilePath")
        var book = _dbBookListFlow.value?.firstOrNull { it.localFilePath == localFilePath }
        if (book == null) {
            Logger.w(
                TAG,
                "getBookByLocalFilePath: not find in _dbBookListFlow localFilePath=$localFilePath"
            )
            book = _exampleBookListFlow.value?.firstOrNull { it.localFilePath == localFilePath }
        }
        return book
    }

    // 书籍ID与其导入准备数据（标题取自书籍）的配对，没有准备数据的书籍被跳过
    private fun getBookToImportPairsList(books: List<Book>): List<Pair<String, ImportPrepareResultData>> {
        return books.mapNotNull { book ->
            bookImportHandler.getImportPrepareResultDataByPath(book)
                ?.copy(title = book.title)
                ?.let { book.bookId to it }
        }
    }

    /**
     * If the memory list has never been loaded the method returns without touching the database.
     * Otherwise files and caches of the chosen books are removed, the memory list shrinks, then
     * bookmarks and book rows are deleted; the bookmark step is skipped when the database is not
     * open.
     */
    private suspend fun deleteDBBookListByIds(bookIds: List<String>) {
        Logger.i(TAG, "deleteDBBookListByIds: bookIds=$bookIds")
        val dbBookList: List<Book> = _dbBookListFlow.value ?: return
        val remainingBooks = mutableListOf<Book>()
        dbBookList.forEach { book ->
            if (bookIds.contains(book.bookId)) {
                // 删除该书籍的全部资源
                deleteBookResourceAndCache(book = book)
            } else {
                // 保留的书籍
                remainingBooks.add(book)
            }
        }
        // 更新内存列表
        _dbBookListFlow.value = remainingBooks

        // 批量删除数据库记录
        appDBManager.database?.bookmarkDao()?.deleteByBookIds(bookIds = bookIds)
        bookDatabaseSource.deleteByIds(bookIds = bookIds)
    }

    /////////////////////////////////////////////////////////////////////////
    //以下是示例书籍处理
    /////////////////////////////////////////////////////////////////////////

    private suspend fun deleteExampleBooks(bookIds: List<String>) {
        if (bookIds.isEmpty()) return
        //update import flag
        exampleBookSource.importExampleBooks(bookIds)

        //reload
        loadExampleBookList()
    }

    // region: 数据库加载
    internal suspend fun loadBookList() {
        Logger.i("BookRepository", "loadBookList")
        val dbBookListDeferred = applicationScope.async {
            bookDatabaseSource.getAllBooks().map { entity ->
                entity.toBook(BookType.NORMAL).also {
                    // Imports or downloads still running when the list was saved can't resume, so mark them failed
                    if (it.importState == ImportState.Importing || it.importState == ImportState.Waiting) {
                        it.importState = ImportState.Failed("")
                    }
                    if (it.downloadState == DownloadState.Progress) {
                        it.downloadState = DownloadState.Failed
                    }
                }
            }.filter { it.bookStatus != BookStatus.DELETED }
        }
        val exampleBookListDeferred = applicationScope.async {
            exampleBookSource.getAllBookPrefs().map { it.toBook(BookType.EXAMPLE) }
        }
        val dbBookList = dbBookListDeferred.await()
        val exampleBookList = exampleBookListDeferred.await()
        Logger.i("BookRepository", "dbSize:${dbBookList.size} exampleSize:${exampleBookList.size}")
        _dbBookListFlow.value = dbBookList
        _exampleBookListFlow.value = exampleBookList
        // The example prefs stay stored; they remain the source for later reloads.
        // Listeners are notified only after both flows hold the new lists.
        communicator.onBookListLoaded()
        Logger.i("BookRepository", "loadBookList finished")
    }

    /**
     * Reloads example books from preferences; every example write in this class is followed by
     * this call so memory reflects the stored values.
     */
    internal suspend fun loadExampleBookList() {
        Logger.i("BookRepository", "loadExampleBookList")
        val exampleBookList = exampleBookSource.getAllBookPrefs().map { it.toBook(BookType.EXAMPLE) }
        _exampleBookListFlow.value = exampleBookList
    }
    // endregion

    // region: 书籍处理
    private fun handleUpdateExampleBookProgress(book: Book, locatorJsonString: String, updateTime: Long) {
        Logger.i("BookRepository", "handleUpdateExampleBookProgress: bookId=${book.bookId}")
        applicationScope.launch {
            updateExampleBookProgress(book, locatorJsonString, updateTime)
            loadExampleBookList()
        }
    }

    private fun handleUpdateExampleBookTtsProgress(book: Book, ttsLocatorJsonString: String, updateTime: Long) {
        Logger.i("BookRepository", "handleUpdateExampleBookProgress: bookId=${book.bookId}")
        applicationScope.launch {
            updateExampleBookTtsProgress(book, ttsLocatorJsonString, updateTime)
            loadExampleBookList()
        }
    }

    // Server metadata wins unless blank; local file, import/download and TTS state are kept
    internal fun mergeBook(bookFromServer: Book, localBook: Book, useLocalProgress: Boolean = false): Book {
        val title = bookFromServer.title.takeUnless { it.isBlank() } ?: localBook.title
        val normalizedAuthor = bookFromServer.author.normalizeText()
        val author = if (normalizedAuthor.isBlank()) "Unknown" else normalizedAuthor
        val cover = bookFromServer.cover.takeUnless { it.isBlank() } ?: localBook.cover
        val progress: String
        val lastReadAtMillis: Long
        // Server progress wins only when it is strictly newer and the caller does not force local
        // progress; for example, local lastRead 500 and server 600 take the server progress, while
        // equal times keep the local one.
        if (!useLocalProgress && localBook.lastReadAtMillis < bookFromServer.lastReadAtMillis) {
            progress = bookFromServer.progress
            lastReadAtMillis = bookFromServer.lastReadAtMillis
        } else {
            progress = localBook.progress
            lastReadAtMillis = localBook.lastReadAtMillis
        }
        val updatedAtMillis = maxOf(localBook.updatedAtMillis, bookFromServer.updatedAtMillis)
        val sourceFileMd5 = bookFromServer.sourceFileMd5.takeIf { it.isNotEmpty() } ?: localBook.sourceFileMd5
        return bookFromServer.copy(
            bookId = localBook.bookId,
            title = title,
            author = author,
            cover = cover,
            sourceFilePath = localBook.sourceFilePath,
            sourceFileMd5 = sourceFileMd5,
            progress = progress,
            lastReadAtMillis = lastReadAtMillis,
            updatedAtMillis = updatedAtMillis,
            localFilePath = localBook.localFilePath,
            importState = localBook.importState,
            downloadState = localBook.downloadState,
            thirdPartyBookUrlMd5 = localBook.thirdPartyBookUrlMd5,
            bookSource = localBook.bookSource,
            ttsProgress = localBook.ttsProgress,
            submittedFileName = localBook.submittedFileName,
            bookSyncState = BookSyncState.SERVER_CONFIRMED,
        )
    }

    /**
     * Passes the ready signal to the communicator; updateImportingBook calls this after marking a
     * book METADATA_SYNCED.
     */
    private suspend fun onBookBusinessSyncReady(bookId: String) {
        Logger.i("BookRepository", "onBookBusinessSyncReady: bookId=$bookId")
        communicator.onBookBusinessSyncReady(bookId)
    }
    // endregion

    // region: 导入处理
    @SuppressLint("DefaultLocale")
    internal fun importBook(bookId: String, resultData: ImportPrepareResultData) {
        applicationScope.launch {
            try {
                // The last (state, step) is tracked per import call, so a new import always applies
                // its first state.
                bookImportHandler.importBook(bookId, resultData)
                    .collect(ImportBookCollector(this@BookRepository, bookId, Ref.ObjectRef(), resultData))
            } catch (e: AlreadyImportingException) {
                Logger.w("BookRepository", "importBook: is importing bookId=$bookId, e=$e")
            } catch (e: Exception) {
                Logger.e("BookRepository", "importBook: e=" + Log.getStackTraceString(e))
            }
        }
    }
    // endregion

    /** 置顶或取消置顶数据库书籍并回写状态。 */
    private suspend fun pinDbBooks(bookList: List<Book>) {
        val now = currentTimeMillisProvider.invoke()

        for (book in bookList) {
            getBookById(book.bookId)?.let { targetBook ->
                val updatedBook =
                    targetBook.apply {
                        pinned = book.pinned
                        pinTime = book.pinTime
                        updatedAtMillis = now
                    }
                updateDBBook(updatedBook)
                _updateBookFlow.tryEmit(updatedBook)
            }
        }
    }

    /** 置顶或取消置顶示例书并刷新内存列表。 */
    private suspend fun pinExampleBooks(bookList: List<Book>) {
        if (bookList.isEmpty()) {
            return
        }

        for (book in bookList) {
            exampleBookSource.updatePin(
                bookId = book.bookId,
                pinned = book.pinned,
                pinTime = book.pinTime,
                updatedAtMillis = currentTimeMillisProvider.invoke(),
            )
        }
        loadExampleBookList()
    }

    /** 将导入链上下文透传给导入处理器，并根据调用场景决定是否广播进度状态。 */
    private fun prepareForImport(
        context: Context,
        importBookParams: IBookRepository.ImportBookParams,
        emitState: Boolean = true,
    ) {
        Logger.d(TAG, "prepareForImport: importBookParams=$importBookParams")

        applicationScope.launch {
            bookImportHandler.prepareForImport(importBookParams, context).collect(
                PrepareForImportCollector(
                    emitState = emitState,
                    repository = this@BookRepository,
                ),
            )
        }
    }

    /** 基于持久化路径重新导入书籍。 */
    internal fun reImportBook(book: Book) {
        val bookId = book.bookId
        Logger.d(TAG, "reImportBook: bookId=$bookId")

        val resultData = bookImportHandler.getImportPrepareResultDataByPath(book)?.copy(
            // 沿用书籍当前的标题。
            title = book.title,
        )
        if (resultData == null) {
            Logger.w(TAG, "reImportBook: resultData is null")
            return
        }

        importBook(bookId, resultData)
    }

    /** 从服务端重新拉取最新封面与基础字段并覆盖本地缓存。 */
    private suspend fun refreshBookCoverFromServer(bookId: String): Result<Book> {
        val oldBook = getBookById(bookId)
        return when (val response = bookApiDataSource.getBookInfo(bookId)) {
            is Result.Success -> {
                val dto = response.data
                val localBookType = oldBook?.bookType ?: BookType.NORMAL
                val localThirdPartyUrlMd5 = oldBook?.thirdPartyBookUrlMd5
                val localBookSource = oldBook?.bookSource ?: BookSource.UnknownSource
                var book =
                    dto.toBook(
                        bookType = localBookType,
                        thirdPartyBookUrlMd5 = localThirdPartyUrlMd5,
                        bookSource = localBookSource,
                    )
                if (oldBook != null) {
                    val updatedAtMillis =
                        book.updatedAtMillis.takeIf { it > 0L }
                            ?: currentTimeMillisProvider.invoke()
                    book = oldBook.copy(
                        cover = book.cover,
                        // 服务端未返回更新时间时使用当前时间。
                        updatedAtMillis = updatedAtMillis,
                    )
                }

                // updateDBBookAndMemory replaces the memory entry only when the id is present; a
                // book found only on the server is written to the database alone.
                updateDBBookAndMemory(book)
                _updateBookFlow.tryEmit(book)

                // This re-sorts the display list as it currently stands and bumps its version.
                refreshDisplayBookList()

                Result.Success(book)
            }

            is Result.EmptyData -> Result.EmptyData(response.msg)
            is Result.Error -> Result.Error(response.exception)
            is Result.Failed -> Result.Failed(response.errorCode, response.errorMsg)
            Result.Idle -> Result.Idle
        }
    }

    /** 同步更新数据库书籍的标题与作者字段。 */
    private suspend fun renameDbBook(
        bookId: String,
        newBookTitle: String,
        newAuthor: String?,
    ) {
        Logger.d(TAG, "renameDbBook: bookId=$bookId, newBookTitle=$newBookTitle, newAuthor=$newAuthor")

        getBookById(bookId)?.let { book ->
            book
                .copy(
                    title = newBookTitle,
                    author = newAuthor ?: "",
                    updatedAtMillis = currentTimeMillisProvider.invoke(),
                ).also {
                    updateDBBookAndMemory(it)
                    _updateBookFlow.tryEmit(it)
                }
        }
    }

    /** 同步更新示例书的标题与作者字段。 */
    private suspend fun renameExampleBook(
        bookId: String,
        newBookTitle: String,
        newAuthor: String,
    ): Result<Any> {
        Logger.d(TAG, "renameExampleBook: bookId=$bookId, newBookTitle=$newBookTitle, newAuthor=$newAuthor")

        val updatedAtMillis = currentTimeMillisProvider.invoke()
        val renamed = exampleBookSource.updateInfo(
            bookId = bookId,
            newTitle = newBookTitle,
            newAuthor = newAuthor,
            updatedAtMillis = updatedAtMillis,
        )
        if (!renamed) {
            return Result.Failed(-1, "rename failed")
        }

        loadExampleBookList()
        getBookById(bookId)?.let { book ->
            _updateBookFlow.tryEmit(book)
        }

        return Result.Success(Unit)
    }

    /** 用导入或编辑后的最新书籍对象替换内存中的同 id 条目。 */
    private fun replaceMemoryBook(updatedBook: Book) {
        val updatedList =
            _dbBookListFlow.value?.map {
                val isSameBook = it.bookId == updatedBook.bookId
                if (isSameBook) updatedBook else it
            }

        _dbBookListFlow.value = updatedList
    }

    /** 用数据库快照完全替换内存中的数据库书籍列表。 */
    private fun replaceMemoryDBBookList(list: List<Book>) {
        Logger.d(TAG, "replaceMemoryDBBookList")

        _dbBookListFlow.value = list
    }

    /** 导入失败后重试导入。 */
    internal fun retryWhenImportFailed(book: Book) {
        Logger.d(TAG, "retryWhenImportFailed: bookId=${book.bookId}")

        reImportBook(book)
    }

    /** 按降序规则对书籍列表排序。 */
    private fun sortBookList(bookList: List<Book>): List<Book> {
        val sortedList =
            bookList.sortedWith(OrderTimeDescendingComparator())

        return sortedList
    }

    /**
     * The JSON is built only for the log line; if serialization throws, the log shows an empty
     * string and the add still goes ahead.
     */
    override suspend fun addClassicLibraryBookToBookshelf(bookInfo: RecommendBookInfo): Result<Book> {
        var bookInfoString = ""
        try {
            val moshi = MoshiProvider.moshi()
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

    /**
     * Unlike addDBBook, these books are appended to the end of the memory list; memory is updated
     * before the database insert and the sync request.
     */
    override suspend fun addDbBooksAndSync(bookList: List<Book>) {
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

    /**
     * Every known key is set to Canceled without emitting on the state flow; from then on only
     * Idle is accepted for those keys.
     */
    override fun cancelAllThirdPartyBookDownloads() {
        Logger.d(TAG, "cancelAllThirdPartyBookDownloads")
        thirdPartyBookDownloader.cancel("third_party_book")
        thirdPartyBookDownloadStateMap.forEach { (key, state) ->
            thirdPartyBookDownloadStateMap[key] = ThirdPartyBookDownloadState.Canceled
        }
    }

    /**
     * Writes the server detail to the database only, with an unknown source; the memory list is
     * not changed. Every non-success result becomes the same Failed(-1).
     */
    override suspend fun checkBookIsPublication(bookId: String): Result<Book> {
        Logger.i(TAG, "getBookDetailAndUpdateDb: bookId=$bookId")
        return when(val result = bookApiDataSource.getBookDetail(bookId) ) {
            is Result.Success -> {
                val book = result.data.toBook(bookType = BookType.NORMAL, bookSource = BookSource.UnknownSource)
                updateDBBook(book)
                Result.Success(book)
            }
            else -> Result.Failed(-1, "get book detail failed")
        }
    }

    /**
     * Local-only books and sessions without a member login never reach the server. A new value is
     * compared with the other kind of progress: a reading update with the stored TTS progress and
     * a TTS update with the stored reading progress. For example, if the stored reading progress
     * parses to 40 and a TTS update parses to 30, that TTS update is not sent.
     */
    private fun syncReadAndTtsProgress(book: Book,
                                       progressJson: String,
                                       updateTime: Long,
                                       isTtsProgressUpdate: Boolean)
    {
        val bookId = book.bookId
        if (book.isLocalOnlyBook()) {
            Logger.d(TAG, "syncReadAndTtsProgress: is local only book, no need to sync reading progress: bookId=$bookId")
            return
        }

        if (communicator.isNotMemberLogin()) {
            Logger.d(TAG, "syncReadAndTtsProgress: not member login, no need to sync reading progress: bookId=$bookId")
            return
        }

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

    /**
     * The database write happens even when the id is absent from the memory list.
     */
    private suspend fun updateDBBookAndMemory(book: Book) {
        val oldList = (_dbBookListFlow.value ?: emptyList()).toMutableList()
        val index = oldList.indexOfFirst { it.bookId == book.bookId }
        if (index >= 0) {
            oldList[index] = book
            _dbBookListFlow.value = oldList
        }
        updateDBBook(book)
    }

    /**
     * Nothing happens for an unknown id or an unchanged group. The memory object is changed in
     * place and written to the database, without an emission on _updateBookFlow.
     */
    private suspend fun updateDbBookGroupId(bookId: String, groupId: Int?) {
        Logger.d(TAG, "updateDbBookGroupId: bookId=$bookId, groupId=$groupId")
        val updatedBook = getBookById(bookId)
        if (updatedBook == null || updatedBook.groupId == groupId) {
            return
        }
        updatedBook.groupId = groupId
        updatedBook.updatedAtMillis = currentTimeMillisProvider()
        updateDBBook(updatedBook)
    }

    /**
     * When the state is unchanged the path is ignored too. Otherwise the memory object is changed
     * in place, the database write runs in its own coroutine and the book is emitted at once.
     */
    internal fun updateConvertedBookDownloadState(bookId: String, newDownloadState: DownloadState, localFilePath: String? = null) {
        val updatedBook = getBookById(bookId) ?: return
        if (updatedBook.downloadState != newDownloadState) {
            updatedBook.downloadState = newDownloadState
            localFilePath?.let { updatedBook.localFilePath = it }
            applicationScope.launch { updateDBBook(updatedBook) }
            _updateBookFlow.tryEmit(updatedBook)
        }
    }

    /**
     * Every caller uses this insert both for new rows and for updates of existing ones.
     */
    internal suspend fun updateDBBook(book: Book) {
        bookDatabaseSource.insert(book.toBookEntity())
    }

    /**
     * Example: after cancelAllThirdPartyBookDownloads sets a key to Canceled, a later Downloading
     * or DownloadSuccess for that key is dropped, while Idle is stored and emitted.
     */
    internal fun updateThirdPartyBookDownloadStateAndNotify(key: ThirdPartyBookKey, newState: ThirdPartyBookDownloadState) {
        val oldState = thirdPartyBookDownloadStateMap[key]
        if (oldState == ThirdPartyBookDownloadState.Canceled
            && newState != ThirdPartyBookDownloadState.Idle // 允许回到初始状态
        ) {
            Logger.d(TAG, "third party book download already canceled, can't changed to other state")
            return
        }
        thirdPartyBookDownloadStateMap[key] = newState
        _thirdPartyBookDownloadStateFlow.tryEmit(Pair(key, newState))
    }

    /**
     * At the Metadata step, for a book not yet allowed to sync business data, a copy marked
     * Importing and METADATA_SYNCED replaces the memory entry, is stored and emitted, and the
     * business-sync callback runs. Any other step records the submitted file name and the new
     * import state on localBook itself, unless it is already GuestComplete.
     */
    internal suspend fun updateImportingBook(bookId: String, resultData: ImportPrepareResultData, processData: ImportProcessData, localBook: Book) {
        Logger.d(TAG, "updateImportingBook localBook=$localBook")
        if (processData.currentStep == UploadStep.Metadata && !localBook.canSyncBusinessData()) {
            // 1. 本地文件先更新元数据，只更新state和syncState状态
            val importingLocalBook = localBook.copy(importState = ImportState.Importing, bookSyncState = BookSyncState.METADATA_SYNCED)
            replaceMemoryBook(importingLocalBook)
            updateDBBook(importingLocalBook)
            _updateBookFlow.tryEmit(importingLocalBook)

            // 2.  开始同步
            onBookBusinessSyncReady(bookId)
            return
        }
        localBook.submittedFileName = resultData.submittedFileName

        if (localBook.importState != ImportState.GuestComplete) {
            localBook.importState = processData.importState
        }
        else {
            Logger.d(TAG, "updateImportingBook: in GuestComplete state, no need to update newState=${processData.importState}")
        }
        updateDBBook(localBook)
        _updateBookFlow.tryEmit(localBook)
    }


    /**
     * A file counts as supported when its resolved name and MIME type map to an import type.
     */
    override suspend fun checkSupportedFileType(uri: Uri): Boolean {
        val metadata = bookFileLocalSource.resolveUriMetadata(appContext, uri)
        Logger.i(TAG, "checkSupportedFileType: uri=$uri, metadata=$metadata")
        return BookFileType.resolveSupportedImportType(metadata.fileName, metadata.mimeType) != null
    }

    /**
     * Example books are removed only after the other books are deleted successfully, and the
     * result reported is that of the non-example deletion; with only example ids, the non-example
     * step sees an empty list and succeeds without a server call.
     */
    override suspend fun deleteBooks(bookIds: List<String>): Result<Boolean> {
        Logger.d(TAG, "deleteBooks: bookIds=$bookIds")

        val exampleBookIds = bookIds.filter { isExampleBook(it) }

        val result = deleteBooksFromDb(bookIds - exampleBookIds)
        if (result is Result.Success) {
            deleteExampleBooks(exampleBookIds)
        }
        return result
    }

    /**
     * Returns a pair of books that cannot be deleted and books that can. Local-only and example
     * books always go to the second list; remote books are split by the server's reasons. Ids
     * missing from the display list do not appear in either list.
     */
    override suspend fun deletePreCheck(bookIds: List<String>): Result<Pair<List<ShareBook>, List<ShareBook>>> {
        Logger.i(TAG, "deletePreCheck: bookIds=$bookIds")

        val localOnlyBookIds = mutableListOf<String>()
        val remoteBookIds = mutableListOf<String>()
        bookIds.forEach { bookId ->
            if (getBookById(bookId)?.isLocalOnlyBook() == true || isExampleBook(bookId)) {
                localOnlyBookIds.add(bookId)
            } else {
                remoteBookIds.add(bookId)
            }
        }

        val bookIdSet = bookIds.toSet()
        val allBooks = _allDisplayBookListWrapperFlow.value.books
        val allSelectedBooks = allBooks.filter { bookIdSet.contains(it.bookId) }

        val onlineBooks = allSelectedBooks.filter { localOnlyBookIds.contains(it.bookId) }
        if (remoteBookIds.isEmpty()) {
            // With no remote books, nothing is sent to the server and every selected book is
            // deletable.
            return Result.Success(emptyList<ShareBook>() to onlineBooks.map { it.toShareBook() })
        }

        // 云端需要检查是否可以删除
        val result = bookApiDataSource.deletePreCheck(remoteBookIds)
        if (result is Result.Success) {
            // Reasons and their id lists may be null; both are treated as empty before the ids are
            // flattened into one set.
            val cannotDeleteBookIds = result.data.cannotDeleteReasons.orEmpty().flatMap {
                it.bookIds.orEmpty()
            }.toSet()
            val (cannotDeleteBooks, canDeleteBooks) = allSelectedBooks.filter { remoteBookIds.contains(it.bookId) }
                .partition { cannotDeleteBookIds.contains(it.bookId) }

            return Result.Success(
                cannotDeleteBooks.map { it.toShareBook() } to onlineBooks.plus(canDeleteBooks).map { it.toShareBook() }
            )
        }
        return result.convertError()
    }

    /**
     * The book id is the download identifier, so each book has at most one entry in the downloader
     * under that id; the file name comes from the download URL.
     */
    override fun downloadBook(bookId: String) {
        Logger.i(TAG, "downloadBook: bookId=$bookId")

        val book = getBookById(bookId) ?: run {
            Logger.w(TAG, "downloadBook: not find ")

            return
        }

        val url = book.bookDownloadUrl
        val targetDirectory = appDirectoryManager.getDirectory(appContext)
        val targetFileName = FileNameUtils.getFileName(url)
        val uniqueId = bookId
        val downloadParams = IDownloader.DownloadParams(
            identifier = bookId,
            url = url,
            targetDirectory = targetDirectory,
            targetFileName = targetFileName,
            isDownloadImmediately = true,
            downloadType = "book",
            priority = IDownloader.DownloadPriority.HIGH
        )

        applicationScope.launch {
            // -10 differs from any non-negative progress, so the first Downloading state is always
            // logged.
            bookDownloader.download(downloadParams)
                .collect(DownloadBookCollector(this@BookRepository, bookId, Ref.IntRef().apply { element = -10 }, uniqueId))
        }
    }

    /**
     * Third-party downloads are keyed by URL and retried up to ten times. The Downloading(0, 0)
     * state is published before the download coroutine starts, so observers see progress at once.
     */
    override fun downloadThirdPartyBook(
        context: Context,
        params: IBookRepository.ThirdPartyBookDownloadParams
    ) {
        Logger.i(TAG, "downloadThirdPartyBook: params=$params")

        val key = params.key
        val url = key.url
        val targetDirectory = appDirectoryManager.getDirectory(appContext)
        val targetFileName = FileNameUtils.getFileNameFromUrl(url)
        val uniqueId = url
        val downloadParams = IDownloader.DownloadParams(
            identifier = uniqueId,
            url = url,
            targetDirectory = targetDirectory,
            targetFileName = targetFileName,
            isDownloadImmediately = true,
            retryCount = 10,
            downloadType = "third_party_book",
            priority = IDownloader.DownloadPriority.HIGH
        )
        // 设置下载中状态
        updateThirdPartyBookDownloadStateAndNotify(key, ThirdPartyBookDownloadState.Downloading(0L, 0L))

        applicationScope.launch {
            thirdPartyBookDownloader.download(downloadParams).collect(
                ThirdPartyDownloadCollector(params, Ref.IntRef().apply { element = -10 }, uniqueId, this@BookRepository, key, context)
            )
        }
    }

    /**
     * Only the display list is searched, so deleted books and books not yet loaded never count as
     * imported.
     */
    override fun existsBookBeenImported(uriMd5: String): Boolean {
        return _allDisplayBookListWrapperFlow.value.books.firstOrNull { book ->
            book.sourceFileMd5 == uriMd5
        } != null
    }

    override fun getAllDisplayBookList(): List<Book> {
        return _allDisplayBookListWrapperFlow.value.books
    }

    override fun getAllDisplayBookListWrapperFlow(): StateFlow<BookListWrapper> {
        return allDisplayBookListWrapperFlow
    }

    /**
     * Lookup order is allBookMap, then the memory database list, then the example list; the
     * fallbacks cover the gap while the combine has not yet rebuilt allBookMap. Each miss is
     * logged.
     */
    override fun getBookById(bookId: String): Book? {
        return allBookMap[bookId].run {
            if (this == null) {
                Logger.e(TAG, "getBookById: not find in allBookMap bookId=$bookId")

                _dbBookListFlow.value?.firstOrNull { it.bookId == bookId } ?: run {
                    Logger.e(TAG, "getBookById: not find in _dbBookListFlow bookId=$bookId")

                    _exampleBookListFlow.value?.firstOrNull { it.bookId == bookId }
                }
            } else {
                this
            }
        }.also {
            if (it == null) {
                Logger.w(TAG, "getBookById: not find finally bookId=$bookId")
            }
        }
    }

    /**
     * Linear scan of the display list; deleted books are not found.
     */
    override fun getBookByS3Id(s3Id: String): Book? {
        return getAllDisplayBookList().firstOrNull { it.s3Id == s3Id }
    }


    override fun getBookBySourcePdbId(sourcePdbId: String): Book? =
        getAllDisplayBookList().firstOrNull { it.sourcePdbId == sourcePdbId }

    /**
     * Matching is by URL md5 only, so books with the same md5 give back the first one in display
     * order.
     */
    override fun getBookByThirdPartyBookKey(key: ThirdPartyBookKey): Book? {
        val thirdPartyBookUrlMd5 = key.thirdPartyBookUrlMd5
        return getAllDisplayBookList().firstOrNull { it.thirdPartyBookUrlMd5 == thirdPartyBookUrlMd5 }
    }

    override fun getBookIdChangeFlow(): SharedFlow<Pair<String, String>> = bookIdChangeFlow

    override fun getLibraryGroupRepository(): ILibraryGroupRepository {
        return libraryGroupRepository
    }


    /**
     * Ids that resolve to no book are left out of the map.
     */
    override suspend fun getBooksMapByIds(bookIds: List<String>): Map<String, Book> {
        val books = bookIds.mapNotNull { getBookById(it) }
        return books.associateBy { it.bookId }
    }

    override suspend fun getCustomizations(
        bookId: String,
        keyList: List<String>
    ): Result<List<CustomizationDTO>> {
        Logger.info("BookRepository", "getCustomizations: bookId=$bookId, keyList=$keyList")
        return bookApiDataSource.getCustomizations(bookId, keyList)
    }

    override fun getImportPrepareProcessDataFlow() = importPrepareProcessDataFlow
    /**
     * Reads the database directly, so the returned objects are fresh copies, not the memory
     * instances. Saved mid-import or mid-download states are turned into failures as in
     * loadBookList, and only local-only, non-deleted books are returned.
     */
    override suspend fun getNativeBookList(): List<Book> {
        val dbBooks = bookDatabaseSource.getAllBooks()
        return dbBooks
            .map { entity ->
                val book = entity.toBook(BookType.NORMAL)

                if (book.importState == ImportState.Importing ||
                    book.importState == ImportState.Waiting
                ) {
                    book.importState = ImportState.Failed("")
                }
                if (book.downloadState == DownloadState.Progress) {
                    book.downloadState = DownloadState.Failed
                }
                book
            }
            .filter {
                it.bookStatus != BookStatus.DELETED && it.isLocalOnlyBook()
            }
    }

    override fun getOpenLibraryBookMap(): Map<String, Book> = openLibraryBookWithS3IdMap
    override suspend fun getPartitionBooks(books: List<Book>): Pair<List<Book>, List<Book>> {
        // When isNotMemberLogin is true, the split uses only needsFileUpload and makes no network
        // call.
        if (communicator.isNotMemberLogin()) {
            return books.partition { it.needsFileUpload() }
        }
        // Books that need a file upload or are absent from the server list go into the first list;
        // if the server list can't be fetched, only needsFileUpload decides.
        val remoteBookIds = when (val remote = bookApiDataSource.fetchBookList()) {
            is Result.Success -> {
                remote.data.map { it.bookId }.toSet()
            }

            else -> {
                return books.partition { it.needsFileUpload() }
            }
        }
        return books.partition { it.needsFileUpload() || !remoteBookIds.contains(it.bookId) }
    }

    override suspend fun getSearchContentHistory(bookId: String): List<String> = searchContentPreference.getSearchHistory(bookId)
    override suspend fun getShelveSearchHistory(): List<String> = searchContentPreference.getShelveSearchHistory()
    /**
     * On a cache miss the state is worked out from whether the file is already in the app
     * directory, then cached and emitted. The return inside getOrElse returns from this method,
     * because getOrElse is inline.
     */
    override fun getThirdPartyBookDownloadState(key: ThirdPartyBookKey): ThirdPartyBookDownloadState {
        return thirdPartyBookDownloadStateMap.getOrElse(key){
            // 目标文件路径直接由 appDirectoryManager 提供的目录和 key.url 构成
            val appFilesDir = appDirectoryManager.getAppDirectory(appContext)
            val originalFileName = FileNameUtils.getFileName(key.url)
            val thirdPartyPdfFile = File(appFilesDir, originalFileName)
            val state = if (thirdPartyPdfFile.exists()) {
                // 本地文件存在，直接返回成功状态
                ThirdPartyBookDownloadState.DownloadSuccess(thirdPartyPdfFile.absolutePath)
            } else {
                ThirdPartyBookDownloadState.Idle
            }
            updateThirdPartyBookDownloadStateAndNotify(key, state)
            return state
        }

    }


    override fun getThirdPartyBookDownloadStateFlow(): SharedFlow<Pair<ThirdPartyBookKey, ThirdPartyBookDownloadState>>{
        return thirdPartyBookDownloadStateFlow
    }


    override fun getUpdateBookFlow(): SharedFlow<Book> = updateBookFlow
    override fun getUploadProgressEventFlow() = bookImportHandler.getUploadProgressEventFlow()
    override suspend fun getUriMetadata(uri: Uri): FileMetadata {
        return bookFileLocalSource.resolveUriMetadata(appContext, uri)
    }

    /**
     * With emitState false, Complete is emitted once right after the prepare coroutines are
     * launched, without waiting for them to finish.
     */
    override fun importBooks(context: Context, paramsList: List<IBookRepository.ImportBookParams>, emitState: Boolean) {
        Logger.info("BookRepository", "importBook: paramsList=$paramsList")
        paramsList.forEach { params ->
            prepareForImport(context, params, emitState)
        }
        if (!emitState) {
            applicationScope.launch {
                _importPrepareProcessDataFlow.emit(ImportPrepareProcessData(importPrepareState = ImportPrepareState.Complete))
            }
        }
    }

    /**
     * Linear scan of the example list; it is false before example books are loaded.
     */
    override fun isExampleBook(bookId: String): Boolean = _exampleBookListFlow.value?.firstOrNull { it.bookId == bookId } != null
    /**
     * An unknown id always needs upload. Otherwise a book is uploaded when it needs a file upload
     * or the server list lacks it; if the list can't be fetched, only needsFileUpload decides.
     */
    override suspend fun isNeedUpload(bookId: String): Boolean {
        val book = getBookById(bookId) ?: return true
        return when (val remote = bookApiDataSource.fetchBookList()) {
            is Result.Success -> {
                val remoteBookIds = remote.data.map { it.bookId }.toSet()
                book.needsFileUpload() || !remoteBookIds.contains(book.bookId)
            }

            else -> {
                book.needsFileUpload()
            }
        }
    }

    override fun manualSyncBookList() {
        Logger.info("BookRepository", "manualSyncBookList")
        bookSyncHandler.manualSyncBookList()
    }



    /**
     * Blank ids are dropped and duplicates removed. A book missing from memory is read from the
     * book table, and ids found in neither place are skipped. Books that can already sync business
     * data are left unchanged.
     */
    override suspend fun markBooksMetadataSynced(bookIds: List<String>) {
        val normalizedBookIds = bookIds.filter { it.isNotBlank() }.distinct()
        if (normalizedBookIds.isEmpty()) return
        Logger.info("BookRepository", "markBooksMetadataSynced: bookIds=$normalizedBookIds")
        val bookDao = appDBManager.database?.bookDao()
        normalizedBookIds.forEach { bookId ->
            val book = getBookById(bookId)
                ?: bookDao?.getById(bookId)?.toBook(BookType.NORMAL)
                ?: return@forEach
            if (book.canSyncBusinessData()) return@forEach
            val updatedBook = book.copy(
                updatedAtMillis = currentTimeMillisProvider(),
                bookSyncState = BookSyncState.METADATA_SYNCED
            )
            // For a book found only in the database, replaceMemoryBook adds nothing to memory; the
            // database write and emission still happen.
            replaceMemoryBook(updatedBook)
            updateDBBook(updatedBook)
            _updateBookFlow.tryEmit(updatedBook)
        }
    }

    /**
     * Local-only and example books are moved at once. Other books move only after the server call
     * succeeds, and then locally one by one. On a server failure, the failure is returned, while
     * the local-only and example moves already made stay in place.
     */
    override suspend fun moveBooksToGroup(
        bookIds: List<String>,
        targetGroupId: Int?
    ): Result<Any?> {
        val needRequestBookIds = mutableListOf<String>()
        var shouldRefreshExampleBooks = false
        bookIds.forEach { bookId ->
            val book = getBookById(bookId)
            when {
                book?.isLocalOnlyBook() == true -> {
                    updateDbBookGroupId(bookId, targetGroupId)
                }

                isExampleBook(bookId) -> {
                    shouldRefreshExampleBooks = true
                    exampleBookSource.updateGroup(bookId, targetGroupId, currentTimeMillisProvider())
                }

                else -> {
                    // 其它书籍暂时不先更改本地数据源，等待接口请求成功后再更改
                    needRequestBookIds.add(bookId)
                }
            }
        }
        if (needRequestBookIds.isNotEmpty()) {
            val result = libraryGroupRepository.moveBooksToGroup(needRequestBookIds, targetGroupId)
            if (result is Result.Success) {
                needRequestBookIds.forEach {
                    updateDbBookGroupId(it, targetGroupId)
                }
                refreshDisplayBookList()        // 整理完书后，需要更新显示列表
                // 非示例书直接更新到数据库
            } else {
                return result.convertFailure()
            }
            if (shouldRefreshExampleBooks) {
                loadExampleBookList()
            }
            return result
        } else {
            refreshDisplayBookList()
            Logger.info("BookRepository", "moveBooksToGroup: no book need to request net!")
        }
        if (shouldRefreshExampleBooks) {
            loadExampleBookList()
        }
        return Result.Success(Unit)
    }

    /**
     * No server call is made: example books move in preferences and all others move in the
     * database through updateDbBookGroupId.
     */
    override suspend fun moveBooksToGroupInDb(
        bookIds: List<String>,
        targetGroupId: Int?
    ) {
        Logger.info(
            "BookRepository",
            "moveBooksToGroupInDb: bookId=$bookIds, groupId=$targetGroupId"
        )
        var shouldRefreshExampleBooks = false
        bookIds.forEach {
            val book = getBookById(it)
            when {
                book?.isLocalOnlyBook() == true -> {
                    updateDbBookGroupId(it, targetGroupId)
                }

                isExampleBook(it) -> {
                    exampleBookSource.updateGroup(it, targetGroupId, currentTimeMillisProvider())
                    shouldRefreshExampleBooks = true
                }

                else -> {
                    updateDbBookGroupId(it, targetGroupId)
                }
            }
        }
        if (shouldRefreshExampleBooks) {
            loadExampleBookList()
        }
    }

    /**
     * The server is asked first, for non-local, non-example books only; its failure is returned
     * before any local change. Then every non-example book, local-only ones included, is pinned in
     * memory and the database, examples are pinned in preferences, and the list is re-sorted.
     */
    override suspend fun pinBook(bookList: List<Book>): Result<Any?> {
        Logger.info("BookRepository", "pinBook: bookList=$bookList")
        if (bookList.isEmpty()) return Result.Success(Unit)
        val requiresRemote = bookList.filter { !it.isLocalOnlyBook() && !isExampleBook(it.bookId) }
        if (requiresRemote.isNotEmpty()) {
            val request = requiresRemote.map {
                PinBookRequest(
                    bookId = it.bookId,
                    pinned = it.pinned,
                    pinTime = it.pinTime
                )
            }
            val pinResult = bookApiDataSource.pinBook(request)
            if (pinResult !is Result.Success) {
                return pinResult
            }
        }
        val requiresDb = bookList.filter { !isExampleBook(it.bookId) }
        pinDbBooks(requiresDb)
        val requiresExample = bookList.filter { isExampleBook(it.bookId) }
        pinExampleBooks(requiresExample)
        refreshDisplayBookList()
        return Result.Success(Unit)
    }


    override suspend fun queryRecommendCover(bookId: String): Result<RecommendCover> {
        Logger.i("BookRepository", "queryRecommendCover: bookId=$bookId")
        val book = getBookById(bookId) ?: return Result.Failed(errorCode = -1, errorMsg = "book not found")
        if (!canChangeRemoteCover(bookId)) {
            return Result.Failed(errorCode = -1, errorMsg = "book cover change unsupported")
        }
        // Prefer the submitted file name, then the local file name, then the title
        val submittedFileName = book.submittedFileName?.takeIf { it.isNotBlank() }
            ?: File(book.localFilePath).getName().takeIf { it.isNotBlank() }
            ?: book.title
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

    /**
     * Sorts the current display list again without rebuilding it from the source flows, and bumps
     * the version so observers see a new value.
     */
    override fun refreshDisplayBookList() {
        Logger.i("BookRepository", "refreshDisplayBookList")
        val list = sortBookList(_allDisplayBookListWrapperFlow.value.books)
        val wrapper = BookListWrapper(list, _allDisplayBookListWrapperFlow.value.version + 1)
        _allDisplayBookListWrapperFlow.value = wrapper
    }

    override suspend fun renameBook(
        bookId: String,
        newBookTitle: String,
        newAuthor: String
    ): Result<Any> {
        Logger.i(
            "BookRepository",
            "renameBook: bookId=$bookId, newBookTitle=$newBookTitle, newAuthor=$newAuthor"
        )
        // Example books are renamed in preferences only; every other id goes through the
        // server-first rename.
        return if (isExampleBook(bookId)) {
            renameExampleBook(bookId, newBookTitle, newAuthor)
        } else {
            checkAndRenameDbBook(bookId, newBookTitle, newAuthor)
        }
    }

    override suspend fun updateCustomizations(request: CustomizationRequest): Result<Any> {
        Logger.i("BookRepository", "updateCustomizations: request=$request")
        return bookApiDataSource.updateCustomizations(request)
    }

    /**
     * Native imports retry in order of need: a failed import is re-imported, a failed conversion
     * is retried on the server, and otherwise only a failed download is started again. Books
     * imported elsewhere only retry a failed conversion.
     */
    override fun retry(bookId: String) {
        Logger.d("BookRepository", "retry: bookId=$bookId")
        applicationScope.launch {
            val book = getBookById(bookId)?: run {
                Logger.w("BookRepository", "retry: not found book bookId=$bookId")
                return@launch
            }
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

    /**
     * Marks the book as converting on the server, then sets CONVERTING on the given object, stores
     * and emits it, and requests a sync so the convert result comes back through
     * handleSyncBookList.
     */
    override suspend fun retryWhenBookConvertFailed(book: Book) {
        Logger.i("BookRepository", "retryWhenBookConvertFailed: bookId=${book.bookId}")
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

    /**
     * The true argument is passed straight to getAllDisplayGroupList inside applicationScope, and
     * the result is not used here.
     */
    override fun syncAllGroupList() {
        applicationScope.launch {
            getLibraryGroupRepository().getAllDisplayGroupList(true)
        }
    }

    /**
     * Only books that can change their remote cover reach the server. After a successful selection
     * the book is refreshed from the server; other results are copied into the same Result types.
     */
    override suspend fun selectCover(
        bookId: String,
        coverSource: String,
        candidateId: String,
    ): Result<Book> {
        Logger.i(
            "BookRepository",
            "selectCover: bookId=$bookId, coverSource=$coverSource, candidateId=$candidateId",
        )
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
        return when (result) {
            is Result.Success -> refreshBookCoverFromServer(bookId)
            is Result.Failed -> Result.Failed(result.errorCode, result.errorMsg)
            is Result.EmptyData -> Result.EmptyData(result.msg)
            is Result.Error -> Result.Error(result.exception)
            Result.Idle -> Result.Idle
        }
    }

    /**
     * A book that is found always gives Success, whether an import is already running or a
     * re-import was started; only an unknown path gives Failed.
     */
    override fun uploadBookIfNeeded(localFilePath: String): Result<Unit> {
        Logger.i("BookRepository", "uploadBookIfNeeded: localFilePath=$localFilePath")
        return getBookByLocalFilePath(localFilePath)?.let {
            val bookId = it.bookId
            if (bookImportHandler.containsImportingJobs(bookId)) {
                Logger.i("BookRepository", "uploadBookIfNeeded: already uploading bookId=$bookId")
                Result.Success(Unit)
            } else {
                reImportBook(it)
                Result.Success(Unit)
            }
        } ?: Result.Failed(errorCode = -1, errorMsg = "book is null localFilePath=$localFilePath")
    }

    /**
     * Books in uploadBooks count as done from the start; books in localBooks are imported one
     * after another, and progress is weighted by file size. Example: an uploaded book of 100 and a
     * local book of 200 give a total of 300; at 50% of the local book the bytes done are 100 + 200
     * * 50 / 100 = 200, so progress is 66. A book whose import throws is logged and counted as
     * neither success nor failure. The last event always reports 100 and done.
     */
    override fun uploadBooksBatch(localBooks: List<Book>, uploadBooks: List<Book>): Flow<BatchImportProgressEvent> = flow<BatchImportProgressEvent> {
        val localImportBookToImportPairs = getBookToImportPairsList(localBooks)
        val uploadBookToImportPairs = getBookToImportPairsList(uploadBooks)

        val totalCount = localImportBookToImportPairs.size  + uploadBookToImportPairs.size
        // books in uploadBooks count as successful from the start
        var currentSuccessCount = uploadBookToImportPairs.size
        var currentFailedCount = 0

        val totalFileSize = localImportBookToImportPairs.sumOf { it.second.fileSize } +
            uploadBookToImportPairs.sumOf { it.second.fileSize }
        var processedFileSize = uploadBookToImportPairs.sumOf { it.second.fileSize }

        val uploadBookList = uploadBookToImportPairs.map{ it.first }.toMutableList()

        // emit 本地导入的
        for (bookToImportPairs in localImportBookToImportPairs) {
            val bookId = bookToImportPairs.first
            try {
                val importData = bookToImportPairs.second
                val fileSize = importData.fileSize
                // progress of the current book in percent
                var bookProgress = 0
                bookImportHandler.importBook(bookId, importData).collect { importState ->
                    if (importState.isSuccess) {
                        processedFileSize += fileSize
                        currentSuccessCount++
                        uploadBookList.add(bookId)
                        // Resetting to zero stops a finished book's size from being counted twice,
                        // since processedFileSize now holds it in full.
                        bookProgress = 0
                    } else if (importState.isFailed) {
                        processedFileSize += fileSize
                        currentFailedCount++
                        bookProgress = 0
                    } else {
                        bookProgress = importState.progress
                    }
                    val doneFileSize = processedFileSize + fileSize * bookProgress / 100
                    val totalProgress = if (totalFileSize > 0) (doneFileSize * 100 / totalFileSize).toInt() else 0
                    emit(BatchImportProgressEvent(totalCount, currentSuccessCount, currentFailedCount, totalProgress, false, uploadBookList))
                }
            } catch (e: AlreadyImportingException) {
                Logger.warn("BookRepository", "importBooksBatch: is importing bookId=$bookId, e=$e")
            } catch (e: Exception) {
                Logger.error("BookRepository", "importBooksBatch: e=${Log.getStackTraceString(e)}")
            }
        }
        val progressEvent = BatchImportProgressEvent(totalCount, currentSuccessCount, currentFailedCount, 100, true, uploadBookList)
        Logger.info("BookRepository", "importBooksBatch all complete: successCount=$currentSuccessCount,totalCount=$totalCount,failedCount=${currentFailedCount}")
        emit(progressEvent)
        manualSyncBookList()
    }

    override suspend fun uploadCustomCover(
        bookId: String,
        coverUri: Uri
    ): Result<Book> {
        Logger.info("BookRepository", "uploadCustomCover: bookId=$bookId, coverUri=$coverUri")
        // 设置自定义封面前先判断当前书籍是否支持修改封面，如果不支持则直接返回
        if (!canChangeRemoteCover(bookId)) return Result.Failed(-1, "book cover change unsupported")

        // The picked image is copied to a File first because the upload takes a File, not a
        // content Uri.
        val copyResult = copyCoverUriToUploadFile(bookId, coverUri)
            ?: return Result.Failed(-1, "copy cover failed")

        try {
            val uploadResult = bookApiDataSource.uploadCover(bookId, copyResult)
            return when (uploadResult) {
                is Result.Success -> refreshBookCoverFromServer(bookId)
                is Result.EmptyData -> Result.EmptyData(uploadResult.msg)
                is Result.Error -> Result.Error(uploadResult.exception)
                is Result.Failed -> Result.Failed(uploadResult.errorCode, uploadResult.errorMsg)
                Result.Idle -> Result.Idle
            }
        } finally {
            // The temporary copy is deleted whether the upload succeeds, fails or throws.
            copyResult.delete()
        }
    }

    /**
     * A supported MIME type is enough; otherwise the extension decides.
     */
    override suspend fun checkSupportedFileType(metadata: FileMetadata): Boolean {
        Logger.info("BookRepository", "checkSupportedFileType: metadata.mimeType=${metadata.mimeType} ext=${metadata.extension}")
        if (BookFileType.isSupportedImportMimeTypes(metadata.mimeType)) {
            return true
        }
        val fileType = BookFileType.fromExtension(metadata.extension)
        return BookFileType.isSupportedImportType(fileType)
    }

    /**
     * One record per book id, filled during handleSyncBookList and read by analyticsConvertResult.
     */
    private data class AnalyticsConvertResult(
        val fileType: BookFileType,
        val isBookConvertSuccess: Boolean,
        val bookSource: BookSource
    )

}
