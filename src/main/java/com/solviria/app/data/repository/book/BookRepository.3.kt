package com.solviria.app.data.repository.book

import com.solviria.app.data.datasource.local.book.db.BookDbDataSource
import com.solviria.app.data.datasource.local.book.example.BookPrefDataSource
import com.solviria.app.data.datasource.local.book.file.BookFileDataSource
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareResultData
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.mapper.toBookEntity
import com.solviria.app.data.repository.book.handler.importing.IBookImportHandler
import com.solviria.app.data.repository.book.handler.progress.IReadingProgressSyncHandler
import com.solviria.app.data.repository.book.handler.sync.IBookSyncHandler
import com.solviria.data.db.manager.AppDBManager
import com.solviria.data.model.book.BookSyncState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import logging.Logger

class BookRepository(
    private val applicationScope: CoroutineScope,
    private val bookImportHandler: IBookImportHandler,
    private val bookSyncHandler: IBookSyncHandler,
    private val readingProgressHandler: IReadingProgressSyncHandler,
    private val bookDatabaseSource: BookDbDataSource,
    private val appDBManager: AppDBManager,
    private val bookFileLocalSource: BookFileDataSource,
    private val exampleBookSource: BookPrefDataSource,
    private val communicator: IBookRepository.ICommunicator,
    private val currentTimeMillisProvider: () -> Long
) : IBookRepository, IBookRepositoryDelegate {

    /**
     * null means not loaded yet, which differs from an empty list.
     */
    private val _dbBookListFlow = MutableStateFlow<List<Book>?>(null)

    private val _exampleBookListFlow = MutableStateFlow<List<Book>?>(null)

    /**
     * A snapshot of the in-memory list keyed by bookId; it is compared again after the DB write to
     * find books added in the meantime.
     */
    private fun handleSyncBookList(syncBookList: List<Book>) {
        Logger.i(TAG, "handleSyncBookList")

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
                // A cloud book whose source file is still being imported locally is skipped in
                // this pass and is not inserted.
                if (bookImportHandler.isBookImportingByMd5(syncBook.sourceFileMd5)) {
                    Logger.w(
                        TAG,
                        "handleSyncBookList: current synced book maybe importing md5=${syncBook.sourceFileMd5}"
                    )
                    continue
                }

                // A cloud deletion of a book that was never stored locally leaves nothing to
                // remove, so no record is inserted.
                if (syncBook.bookStatus == BookStatus.DELETED) {
                    continue
                }
                // Books taken from the cloud list are stored as already confirmed by the server.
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
                    // The DB copy is kept as-is only when it is strictly newer and the status and
                    // title both match. For example, db 2000 and sync 1500 with the same status
                    // and title means no merge.
                    val mergedBook = mergeBook(syncBook, dbBook)
                    bookListForInsertOrUpdateToDB.add(mergedBook)
                    bookDataMapForInsertOrUpdateToDB[bookId] = mergedBook
                }

                // 本地阅读进度较新时，以本地进度同步
                if (dbBook.lastReadAtMillis > syncBook.lastReadAtMillis) {
                    // Passes false because the DB already holds this progress; only the sync to
                    // the server runs, stamped with the current time.
                    handleReaderUpdateProgress(bookId, dbBook.progress, false)
                }

                // 删除书籍，直接删除本地文件和书籍缓存
                if (syncBook.bookStatus == BookStatus.DELETED
                    && dbBook.bookStatus != BookStatus.DELETED
                ) {
                    // This runs only on the transition to DELETED, so a book already marked
                    // DELETED locally is not cleaned up again.
                    bookListForDeleteOnlyFromMemAndLocalFile.add(dbBook)
                }

                // This is recorded only while the local copy still waits for conversion and the
                // cloud reports a final result, so each outcome is reported once.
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
        val bookEntityListForInsertOrUpdate =
            bookListForInsertOrUpdateToDB.map { it.toBookEntity() }
        // Local files and cache are removed right away, before the DB write launched below
        // finishes.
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

            // Books that entered the memory list after the snapshot would otherwise be dropped by
            // the replacement. For example, snapshot {A,B} and current {A,B,C} carries C over.
            if (remainingBooksToBeUpdated?.isNotEmpty() == true) {
                Logger.i(
                    TAG,
                    "handleSyncBookList: addedEntries=$remainingBooksToBeUpdated"
                )
                bookDataMapForInsertOrUpdateToDB.putAll(remainingBooksToBeUpdated)
            }
            replaceMemoryDBBookList(bookDataMapForInsertOrUpdateToDB.values.toList())
            delay(200)
            handleSyncAndAutoAction()
        }
    }

    /**
     * Scans the current memory list and schedules sync, auto-import, auto-download and re-upload
     * work. Deleted books are never scheduled.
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
            if (book.isBookDeleted) return@forEach

            if (book.isImportStateNeedSync && book.isBookWaitingForConvert) {
                needToSyncBookMap[bookId] = book
            }

            if (book.isImportedByNative) {
                val isConvertible = bookFileLocalSource.isConvertible(extension = book.sourceFileType.extension)
                val importState = book.importState
                // Only native imports in a non-convertible format whose import failed are imported
                // again automatically.
                if (!isConvertible && importState is ImportState.Failed) {
                    needToAutoImportBookMap[bookId] = book
                }
                val isBookConvertSuccess = book.isBookConvertSuccess
                val downloadState = book.downloadState
                // Only an Idle download state qualifies, so a book already downloading or
                // downloaded is not requested again.
                if (isConvertible && isBookConvertSuccess && downloadState == DownloadState.Idle) {
                    needToAutoDownloadBooksMap[bookId] = book
                }
            }

            // With a member logged in, guest-completed books are uploaded again, unless an import
            // job for the same id is already running.
            if (!communicator.isNotMemberLogin() && book.importState == ImportState.GuestComplete
                && !bookImportHandler.containsImportingJobs(bookId = bookId)
            ) {
                needToReUploadWhenMemberLoginBooksMap[bookId] = book
            }
        }
        // This is called even with an empty map.
        bookSyncHandler.updateNeedSyncBookMap(needToSyncBookMap = needToSyncBookMap)

        val needToAutoImportBookIdSet = needToAutoImportBookMap.keys
        Logger.i(
            TAG,
            "handleSyncAndAutoAction: needToAutoImportBookIdSet=${needToAutoImportBookIdSet}"
        )
        // Each import runs in its own coroutine, so one failing or slow import does not hold up
        // the rest.
        needToAutoImportBookIdSet.forEach { needToAutoImportBookId ->
            applicationScope.launch {
                BookFileProcessor.autoImportBook(
                    needToAutoImportBookMap = needToAutoImportBookMap,
                    needToAutoImportBookId = needToAutoImportBookId,
                    iBookRepositoryDelegate = this@BookRepository
                )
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
                BookFileProcessor.reUploadBookWhenMemberLogin(
                    needToReUploadBooksWhenMemberLoginMap = needToReUploadWhenMemberLoginBooksMap,
                    needToReUploadWhenMemberLoginBookId = bookId,
                    iBookRepositoryDelegate = this@BookRepository
                )
            }
        }
    }

    /**
     * An unknown bookId does nothing. Example books always go to the example store, whatever
     * needToUpdateDB says.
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
        // One timestamp is shared by the DB save and the sync so both record the same update time.
        val updateTime: Long = currentTimeMillisProvider.invoke()
        when (bookType) {
            BookType.NORMAL -> {
                if (needToUpdateDB) {
                    handleUpdateDBBookProgress(book, locatorJsonString, updateTime)
                }
                // The sync runs even when the DB is not written.
                syncReadAndTtsProgress(book, locatorJsonString, updateTime, false)
            }

            BookType.EXAMPLE -> {
                handleUpdateExampleBookProgress(book, locatorJsonString, updateTime)
            }
        }
    }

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

    private fun handleUpdateDBBookProgress(book: Book, locatorJsonString: String, updateTime: Long) {
        Logger.i(
            TAG,
            "handleUpdateDBBookProgress: bookId=${book.bookId}, locatorJsonString=$locatorJsonString"
        )
        applicationScope.launch {
            BookProgressManager.saveDBBookProgress(book, this@BookRepository, locatorJsonString, updateTime)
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
            BookProgressManager.saveDBBookTtsProgress(
                book,
                this@BookRepository,
                locatorJsonString,
                updateTime
            )
        }
    }

    private fun forceSyncAllReadingProgress() {
        Logger.i(TAG, "forceSyncAllReadingProgress")
        readingProgressHandler.forceSyncAll()
    }

    // 先在书库列表中查找，找不到再到示例书籍列表中查找
    private fun getBookByLocalFilePath(localFilePath: String): Book? {
        Logger.i(TAG, "getBookByLocalFilePath: localFilePath=$localFilePath")
        // The library list is searched before example books; the first path match wins.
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
        // Books without prepare data are dropped; the title from the book replaces the one in the
        // prepare data.
        return books.mapNotNull { book ->
            bookImportHandler.getImportPrepareResultDataByPath(book)
                ?.copy(title = book.title)
                ?.let { book.bookId to it }
        }
    }

    private suspend fun deleteDBBookListByIds(bookIds: List<String>) {
        Logger.i(TAG, "deleteDBBookListByIds: bookIds=$bookIds")
        // While the memory list is still null, nothing is deleted, not even DB rows.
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
        appDBManager.database?.bookRelatedDao()?.deleteByBookIds(bookIds = bookIds)
        // Related rows go first. If getDatabase() returns null they are skipped, but the book rows
        // are still deleted.
        bookDatabaseSource.deleteByIds(bookIds = bookIds)
    }

    /////////////////////////////////////////////////////////////////////////
    //以下是示例书籍处理
    /////////////////////////////////////////////////////////////////////////

    private suspend fun deleteExampleBooks(bookIds: List<String>) {
        // An empty list returns early without reloading the example list.
        if (bookIds.isEmpty()) return
        //update import flag
        exampleBookSource.importExampleBooks(bookIds = bookIds)

        //reload
        loadExampleBookList()
    }

    companion object {
        private const val TAG = "BookRepository"
    }
}
