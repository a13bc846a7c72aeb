package com.solviria.app.data.repository.book

import android.content.Context
import android.net.Uri
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.convertError
import com.solviria.app.data.datasource.local.book.file.BookFileDataSource
import com.solviria.app.data.datasource.remote.book.api.BookApiDataSource
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.model.domain.book.BookListWrapper
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookDownloadState
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookKey
import com.solviria.app.extensions.toShareBook
import com.solviria.app.reader.data.model.share.ShareBook
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import logging.Logger
import storage.AppDirectoryManager
import util.FileNameUtils

class BookRepository(
    private val appContext: Context,
    private val applicationScope: CoroutineScope,
    private val appDirectoryManager: AppDirectoryManager,
    private val bookFileLocalSource: BookFileDataSource,
    private val bookApiDataSource: BookApiDataSource,
    private val bookDownloader: IDownloader,
    private val thirdPartyBookDownloader: IDownloader
) : IBookRepository, IBookRepositoryDelegate {

    companion object {
        private const val s_tag = "BookRepository"
    }

    /**
     * db 书籍列表（源数据）
     */
    private val _dbBookListFlow = MutableStateFlow<List<Book>?>(null)

    /**
     * 内置示例书籍列表（源数据）
     */
    private val _exampleBookListFlow = MutableStateFlow<List<Book>?>(null)

    /**
     * 所有书籍信息（缓存）
     */
    private var allBookMap: Map<String, Book> = emptyMap()

    /**
     * 包含内置示例书籍在内的的所有展示书籍（缓存）
     */
    private val _allDisplayBookListWrapperFlow = MutableStateFlow(BookListWrapper())
    private val allDisplayBookListWrapperFlow = _allDisplayBookListWrapperFlow.asStateFlow()

    override suspend fun checkSupportedFileType(uri: Uri): Boolean {
        val metadata = bookFileLocalSource.resolveUriMetadata(appContext, uri)
        Logger.i(s_tag, "checkSupportedFileType: uri=$uri, metadata=$metadata")
        return BookFileType.resolveSupportedImportType(metadata.fileName, metadata.mimeType) != null
    }

    /**
     * Example book ids never go to the db delete. Example books are removed only after the db
     * delete returns Success, so a failed db delete leaves every selected book in place.
     */
    override suspend fun deleteBooks(bookIds: List<String>): Result<Boolean> {
        Logger.d(s_tag, "deleteBooks: bookIds=$bookIds")

        val exampleBookIds = bookIds.filter { isExampleBook(it) }

        val result = deleteBooksFromDb(bookIds - exampleBookIds)
        if (result is Result.Success) {
            deleteExampleBooks(exampleBookIds)
        }
        return result
    }

    /**
     * Returns (books that cannot be deleted, books that can). Local-only books and example books
     * always go into the second list without asking the server.
     */
    override suspend fun deletePreCheck(bookIds: List<String>): Result<Pair<List<ShareBook>, List<ShareBook>>> {
        Logger.i(s_tag, "deletePreCheck: bookIds=$bookIds")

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
        // Both result lists keep the order of the display list, not the order of bookIds. An id
        // missing from the display list appears in neither list.
        val allBooks = _allDisplayBookListWrapperFlow.value.books
        val allSelectedBooks = allBooks.filter { bookIdSet.contains(it.bookId) }

        val onlineBooks = allSelectedBooks.filter { localOnlyBookIds.contains(it.bookId) }
        // Nothing needs a server check, so no request is made.
        if (remoteBookIds.isEmpty()) {
            return Result.Success(emptyList<ShareBook>() to onlineBooks.map { it.toShareBook() })
        }

        // 云端需要检查是否可以删除
        val result = bookApiDataSource.deletePreCheck(remoteBookIds)
        if (result is Result.Success) {
            // Books the server gives no reason for are treated as deletable.
            val cannotDeleteBookIds = result.data.cannotDeleteReasons.orEmpty().flatMap {
                it.bookIds.orEmpty()
            }.toSet()
            val (cannotDeleteBooks, canDeleteBooks) = allSelectedBooks.filter { remoteBookIds.contains(it.bookId) }
                .partition { cannotDeleteBookIds.contains(it.bookId) }

            return Result.Success(
                cannotDeleteBooks.map { it.toShareBook() } to onlineBooks.plus(canDeleteBooks).map { it.toShareBook() }
            )
        }
        // A failed pre-check fails the whole call, even for local-only books that need no server
        // check.
        return result.convertError()
    }

    override fun downloadBook(bookId: String) {
        Logger.i(s_tag, "downloadBook: bookId=$bookId")

        val book = getBookById(bookId) ?: run {
            Logger.w(s_tag, "downloadBook: not find ")

            return
        }

        val url = book.bookDownloadUrl
        val targetDirectory = appDirectoryManager.getDirectory(appContext)
        val targetFileName = FileNameUtils.getFileName(url)
        // The book id is also the downloader identifier, so each book maps to one download task.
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
            // written. After that, the list is only rewritten when the progress value changes.
            var lastProgress = -10
            bookDownloader.download(downloadParams).collect { state ->
                Logger.d(s_tag, "bookDownloader download book state=${state}, uniqueId=$uniqueId")

                when (state) {
                    is IDownloader.DownloadState.Downloading -> {
                        if (state.progress != lastProgress) {
                            lastProgress = state.progress

                            // Only db books get progress. Example books and a still-null list are
                            // left unchanged.
                            _dbBookListFlow.update { list ->
                                list?.map { if (it.bookId == bookId) it.copy(downloadProgress = state.progress) else it }
                            }
                        }
                    }

                    is IDownloader.DownloadState.Completed -> {
                        _dbBookListFlow.update { list ->
                            list?.map {
                                // Progress is forced to 100 on completion, whatever the last
                                // reported value was.
                                if (it.bookId == bookId) it.copy(downloadProgress = 100).completed().asDownloaded() else it
                            }
                        }
                    }

                    else -> {}
                }
            }
        }
    }

    override fun downloadThirdPartyBook(
        context: Context,
        params: IBookRepository.ThirdPartyBookDownloadParams
    ) {
        Logger.i(s_tag, "downloadThirdPartyBook: params=$params")

        val key = params.key
        val url = key.url
        val targetDirectory = appDirectoryManager.getDirectory(appContext)
        val targetFileName = FileNameUtils.getFileNameFromUrl(url)
        // The URL is the identifier, so two keys with the same URL share one download identity.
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
            var lastProgress = -10
            thirdPartyBookDownloader.download(downloadParams).collect { state ->
                Logger.d(s_tag, "bookDownloader download book state=${state}, url=$uniqueId")

                when (state) {
                    is IDownloader.DownloadState.Downloading -> {
                        if (state.progress != lastProgress) {
                            lastProgress = state.progress

                            // This is throttled by the progress value, but byte counts are what
                            // gets published.
                            updateThirdPartyBookDownloadStateAndNotify(
                                key,
                                ThirdPartyBookDownloadState.Downloading(state.downloadedBytes, state.totalBytes)
                            )
                        }
                    }

                    is IDownloader.DownloadState.Completed -> {
                        updateThirdPartyBookDownloadStateAndNotify(key, ThirdPartyBookDownloadState.Success(
                            file = state.file
                        ))

                        // Runs after the Success state is stored, so the callback sees the book as
                        // downloaded.
                        params.onSuccess?.invoke(context, state.file)
                    }

                    is IDownloader.DownloadState.Error -> {
                        updateThirdPartyBookDownloadStateAndNotify(key, ThirdPartyBookDownloadState.Failure)

                        params.onFailed?.invoke()
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Matches against the display list, so example books count as imported too.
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

    override fun getBookById(bookId: String): Book? {
        // Lookup order: allBookMap, then the db list, then the example list. The first hit wins,
        // and each miss is logged.
        return allBookMap[bookId].run {
            if (this == null) {
                Logger.e(s_tag, "getBookById: not find in allBookMap bookId=$bookId")

                _dbBookListFlow.value?.firstOrNull { it.bookId == bookId } ?: run {
                    Logger.e(s_tag, "getBookById: not find in _dbBookListFlow bookId=$bookId")

                    _exampleBookListFlow.value?.firstOrNull { it.bookId == bookId }
                }
            } else {
                this
            }
        }.also {
            if (it == null) {
                Logger.w(s_tag, "getBookById: not find finally bookId=$bookId")
            }
        }
    }

    /**
     * Returns the first display book with this s3Id, or null if none matches.
     */
    override fun getBookByS3Id(s3Id: String): Book? {
        return getAllDisplayBookList().firstOrNull { it.s3Id == s3Id }
    }
}
