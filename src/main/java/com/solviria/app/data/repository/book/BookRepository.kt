package com.solviria.app.data.repository.book

import analytics.AnalyticsHandler
import android.content.Context
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.utils.sharedFlow
import com.solviria.app.data.datasource.local.book.db.BookDbDataSource
import com.solviria.app.data.datasource.local.book.example.BookPrefDataSource
import com.solviria.app.data.datasource.local.book.file.BookFileDataSource
import com.solviria.app.data.datasource.local.group.db.GroupDataSource
import com.solviria.app.data.datasource.remote.book.api.BookApiDataSource
import com.solviria.app.data.datasource.remote.group.GroupRemoteDataSource
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.BookListWrapper
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareProcessData
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookDownloadState
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookKey
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.preference.searchcontent.ISearchContentPreference
import com.solviria.app.data.repository.book.handler.importing.BookImportHandler
import com.solviria.app.data.repository.book.handler.importing.IBookImportHandler
import com.solviria.app.data.repository.book.handler.progress.IReadingProgressSyncHandler
import com.solviria.app.data.repository.book.handler.progress.ReadingProgressSyncHandler
import com.solviria.app.data.repository.book.handler.sync.BookSyncHandler
import com.solviria.app.data.repository.book.handler.sync.IBookSyncHandler
import com.solviria.data.db.manager.AppDBManager
import com.solviria.data.model.book.BookSource
import com.solviria.mid.commonbiz.upload.FileUploadBus
import download.DownloaderProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.a1_2
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import lifecycle.AppLifecycleManager
import logging.Logger
import storage.AppDirectoryManager

class BookRepository(
    private val appContext: Context,
    private val applicationScope: CoroutineScope,
    private val appDirectoryManager: AppDirectoryManager,
    private val bookFileLocalSource: BookFileDataSource,
    private val fileUploadBus: FileUploadBus,
    private val bookApiDataSource: BookApiDataSource,
    private val appDBManager: AppDBManager,
    private val bookDatabaseSource: BookDbDataSource,
    private val exampleBookSource: BookPrefDataSource,
    private val appLifecycleManager: AppLifecycleManager,
    private val analyticsHandler: AnalyticsHandler,
    private val groupApiDataSource: GroupRemoteDataSource,
    private val groupDatabaseSource: GroupDataSource,
    private val communicator: IBookRepository.ICommunicator,
    private val searchContentPreference: ISearchContentPreference,
    private val currentTimeMillisProvider: () -> Long,
) : IBookRepository, IBookRepositoryDelegate {

    companion object {
        private const val TAG = "BookRepository"
    }

    private val bookImportHandler: IBookImportHandler =
        BookImportHandler(
            bookFileLocalSource,
            fileUploadBus,
            bookApiDataSource,
            appDirectoryManager,
            this,
            currentTimeMillisProvider,
        )
    private val bookDownloader: IDownloader = DownloaderProvider.createBookDownloader()
    private val bookSyncHandler: IBookSyncHandler =
        BookSyncHandler(applicationScope, bookApiDataSource, this)
    private val readingProgressHandler: IReadingProgressSyncHandler =
        ReadingProgressSyncHandler(bookApiDataSource)
    /**
     * Null means not loaded yet, which is different from an empty list. The combine below relies
     * on that.
     */
    private val _dbBookListFlow = MutableStateFlow<List<Book>?>(null)
    private val _exampleBookListFlow = MutableStateFlow<List<Book>?>(null)
    private var allBookMap = mapOf<String, Book>()
    private var openLibraryBookWithS3IdMap = mapOf<String, Book>()
    private val _allDisplayBookListWrapperFlow = MutableStateFlow(BookListWrapper(emptyList()))
    override val allDisplayBookListWrapperFlow = _allDisplayBookListWrapperFlow.asStateFlow()
    private val _importPrepareProcessDataFlow = sharedFlow<ImportPrepareProcessData>()
    private val importPrepareProcessDataFlow =
        _importPrepareProcessDataFlow.asSharedFlow()
    private val _updateBookFlow = sharedFlow<Book>()
    private val updateBookFlow = _updateBookFlow.asSharedFlow()
    private val thirdPartyBookDownloadStateMap = mutableMapOf<ThirdPartyBookKey, ThirdPartyBookDownloadState>()
    private val _thirdPartyBookDownloadStateFlow = sharedFlow<Pair<ThirdPartyBookKey, ThirdPartyBookDownloadState>>()
    private val thirdPartyBookDownloadStateFlow = _thirdPartyBookDownloadStateFlow.asSharedFlow()
    private val _bookIdChangeFlow = MutableSharedFlow<Pair<String, String>>()
    private val bookIdChangeFlow = _bookIdChangeFlow.asSharedFlow()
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
            // Both sources start as null, so this stays null until each has loaded at least once.
            // That keeps the display list from being published with only database books or only
            // example books.
            if (dbBookList != null && exampleBookList != null) {
                (dbBookList + exampleBookList).filter { it.bookStatus != BookStatus.DELETED }.also {
                    // This map is built from the unsorted list. associateBy keeps the last book
                    // for a repeated bookId, so an example book overrides a database book with the
                    // same id, while the sorted list still holds both.
                    allBookMap = it
                        .associateBy { book -> book.bookId }
                }.let { sortBookList(it) }.let { sortedAllList ->
                    openLibraryBookWithS3IdMap = sortedAllList.filter {
                        it.bookSourceCompat == BookSource.OpenLibrarySource
                    }.associateBy { it.s3Id }
                    Logger.log(TAG, "combine: sortedAllList.size=${sortedAllList.size}")
                    // The version is one above the wrapper currently published, so every
                    // recombination gets a new version even when the list content is unchanged.
                    BookListWrapper(sortedAllList, _allDisplayBookListWrapperFlow.value.version + 1)
                }
            } else {
                null
            }
        }.onEach { combineData ->
            if (combineData == null) return@onEach
            _allDisplayBookListWrapperFlow.value = combineData
        }.launchIn(CoroutineScope(a1_2.a()))
        applicationScope.launch {
            // A StateFlow replays its current value, so this collector first sees the initial
            // empty wrapper and then each combined list.
            _allDisplayBookListWrapperFlow.collect(DisplayBookListCollector(this@BookRepository))
        }
        applicationScope.launch {
            // collectLatest cancels the previous collector's work whenever the database state
            // changes.
            appDBManager.databaseStateFlow().collectLatest(DbBookListCollector(this@BookRepository))
        }
        applicationScope.launch {
            // A newer synced list cancels handling of the previous one.
            bookSyncHandler.syncBookListFlow.collectLatest(SyncBookListCollector(this@BookRepository))
        }
        applicationScope.launch {
            appLifecycleManager.lifecycleFlow().collect(LifecycleCollector(this@BookRepository))
        }
    }

    private val thirdPartyBookDownloader: IDownloader = DownloaderProvider.createThirdPartyDownloader()
}
