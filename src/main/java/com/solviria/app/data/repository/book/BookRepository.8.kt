package com.solviria.app.data.repository.book

import android.content.Context
import android.net.Uri
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.FileMetadata
import com.solviria.app.data.datasource.local.book.db.BookDbDataSource
import com.solviria.app.data.datasource.local.book.file.BookFileDataSource
import com.solviria.app.data.datasource.remote.book.api.BookApiDataSource
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareProcessData
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareState
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookDownloadState
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookKey
import com.solviria.app.data.model.dto.response.CustomizationDTO
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.mapper.toBook
import com.solviria.app.data.preference.searchcontent.ISearchContentPreference
import com.solviria.app.data.repository.book.handler.importing.IBookImportHandler
import com.solviria.app.data.repository.book.handler.sync.IBookSyncHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import logging.Logger
import storage.AppDirectoryManager
import fileutils.FileNameUtils
import java.io.File

class BookRepository(
    private val appContext: Context,
    private val applicationScope: CoroutineScope,
    private val appDirectoryManager: AppDirectoryManager,
    private val bookFileLocalSource: BookFileDataSource,
    // === Remote Data Sources ===
    private val bookApiDataSource: BookApiDataSource,
    // === Local Data Sources ===
    private val bookDatabaseSource: BookDbDataSource,

    private val communicator: IBookRepository.ICommunicator,

    // Manages persistence of search terms per book and on the shelf.
    private val searchContentPreference: ISearchContentPreference,
    // === Injected Handlers ===
    private val bookImportHandler: IBookImportHandler,
    private val bookSyncHandler: IBookSyncHandler,
    // === Example Book State ===
    // Holds the example books checked by isExampleBook.
    private val _exampleBookListFlow: MutableStateFlow<List<Book>?>,
    // Holds open-library books keyed by their S3 id.
    private var openLibraryBookWithS3IdMap: Map<String, Book>? = null,
    // === Transient Flows ===
    // Emits import preparation progress.
    private val _importPrepareProcessDataFlow: MutableSharedFlow<ImportPrepareProcessData>,
    private val importPrepareProcessDataFlow: SharedFlow<ImportPrepareProcessData>,

    // Emits updated books.
    private val updateBookFlow: SharedFlow<Book>,
    private val thirdPartyBookDownloadStateMap: MutableMap<ThirdPartyBookKey, ThirdPartyBookDownloadState>,
    private val thirdPartyBookDownloadStateFlow : SharedFlow<Pair<ThirdPartyBookKey, ThirdPartyBookDownloadState>>,


    private val bookIdChangeFlow: SharedFlow<Pair<String, String>>,
    private val libraryGroupRepository: ILibraryGroupRepository

) : IBookRepository, IBookRepositoryDelegate {

    /**
     * Returns the first match in display-list order.
     */
    override fun getBookBySourcePdbId(sourcePdbId: String): Book? =
        getAllDisplayBookList().firstOrNull { it.sourcePdbId == sourcePdbId }

    override fun getBookByThirdPartyBookKey(key: ThirdPartyBookKey): Book? {
        val thirdPartyBookUrlMd5 = key.thirdPartyBookUrlMd5
        return getAllDisplayBookList().firstOrNull { it.thirdPartyBookUrlMd5 == thirdPartyBookUrlMd5 }
    }

    override fun getBookIdChangeFlow(): SharedFlow<Pair<String, String>> = bookIdChangeFlow

    override fun getLibraryGroupRepository(): ILibraryGroupRepository {
        return libraryGroupRepository
    }


    override suspend fun getBooksMapByIds(bookIds: List<String>): Map<String, Book> {
        // Ids with no book are dropped, and repeated ids collapse to one map entry.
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
    override suspend fun getNativeBookList(): List<Book> {
        val dbBooks = bookDatabaseSource.getAllBooks()
        return dbBooks
            .map { entity ->
                val book = entity.toBook(BookType.NORMAL)

                // Books read back in Importing or Waiting state are reported as Failed with an
                // empty message. Nothing is written back to the database here; only the returned
                // Book objects change.
                if (book.importState == ImportState.Importing ||
                    book.importState == ImportState.Waiting
                ) {
                    book.importState = ImportState.Failed("")
                }
                // A download left in Progress is reported as Failed in the same way.
                if (book.downloadState == DownloadState.Progress) {
                    book.downloadState = DownloadState.Failed
                }
                book
            }
            .filter {
                // The filter runs after the state rewrite, so deleted books and books that are not
                // local-only are dropped whatever their state.
                it.bookStatus != BookStatus.DELETED && it.isLocalOnlyBook()
            }
    }

    override fun getOpenLibraryBookMap(): Map<String, Book>? = openLibraryBookWithS3IdMap
    override suspend fun getPartitionBooks(books: List<Book>): Pair<List<Book>, List<Book>> {
        // When isNotMemberLogin is false, the split uses only needsFileUpload and makes no network
        // call.
        if (!communicator.isNotMemberLogin()) {
            return books.partition { it.needsFileUpload() }
        }
        val remoteBookIds = when (val remote = bookApiDataSource.fetchBookList()) {
            is Result.Success -> {
                remote.data.map { it.bookId }.toSet()
            }

            else -> {
                // If the remote list cannot be fetched, the split falls back to needsFileUpload
                // only.
                return books.partition { it.needsFileUpload() }
            }
        }
        // First list is books to upload, second is the rest. Example: remote ids {a}, local a and
        // b with no pending file upload gives ([b], [a]).
        return books.partition { it.needsFileUpload() || !remoteBookIds.contains(it.bookId) }
    }

    override suspend fun getSearchContentHistory(bookId: String): List<String> = searchContentPreference.getSearchHistory(bookId)
    override suspend fun getShelveSearchHistory(): List<String> = searchContentPreference.getShelveSearchHistory()
    override fun getThirdPartyBookDownloadState(key: ThirdPartyBookKey): ThirdPartyBookDownloadState {
        // Only the first lookup for a key touches the disk. The computed state goes through
        // updateThirdPartyBookDownloadStateAndNotify before it is returned.
        return thirdPartyBookDownloadStateMap.getOrElse(key){
            // 目标文件路径直接由 appDirectoryManager 提供的目录和 key.url 构成
            val appFilesDir = appDirectoryManager.getAppDirectory(appContext)
            // The local file is named from key.url alone, so two URLs with the same file name
            // resolve to the same file.
            val originalFileName = FileNameUtils.getFileName(key.url)
            val thirdPartyPdfFile = File(appFilesDir, originalFileName)
            val state = if (thirdPartyPdfFile.exists()) {
                // 本地文件存在，直接返回成功状态
                ThirdPartyBookDownloadState.DownloadSuccess(thirdPartyPdfFile.absolutePath)
            } else {
                ThirdPartyBookDownloadState.Idle
            }
            updateThirdPartyBookDownloadStateAndNotify(key, state)
            // getOrElse is inline, so this returns from getThirdPartyBookDownloadState itself.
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

    override fun importBooks(context: Context, paramsList: List<IBookRepository.ImportBookParams>, emitState: Boolean) {
        Logger.info("BookRepository", "importBook: paramsList=$paramsList")
        // Each prepareForImport call runs in turn on the caller's thread before any Complete is
        // emitted.
        paramsList.forEach { params ->
            prepareForImport(context, params)
        }
        if (!emitState) {
            // Complete is emitted later on applicationScope, so importBooks returns before
            // collectors see it. An empty paramsList still emits Complete.
            applicationScope.launch {
                _importPrepareProcessDataFlow.emit(ImportPrepareProcessData(state = ImportPrepareState.Complete))
            }
        }
    }

    /**
     * Returns false while the example list is null.
     */
    override fun isExampleBook(bookId: String): Boolean = _exampleBookListFlow.value?.firstOrNull { it.bookId == bookId } != null
    override suspend fun isNeedUpload(bookId: String): Boolean {
        // An unknown bookId counts as needing upload, without a network call.
        val book = getBookById(bookId) ?: return true
        return when (val remote = bookApiDataSource.fetchBookList()) {
            is Result.Success -> {
                val remoteBookIds = remote.data.map { it.bookId }.toSet()
                book.needsFileUpload() || !remoteBookIds.contains(book.bookId)
            }

            else -> {
                // On a failed remote fetch, only the local upload flag decides.
                book.needsFileUpload()
            }
        }
    }

    override fun manualSyncBookList() {
        Logger.info("BookRepository", "manualSyncBookList")
        bookSyncHandler.manualSyncBookList()
    }

}
