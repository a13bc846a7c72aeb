package com.solviria.app.data.repository.book

import android.content.Context
import android.net.Uri
import android.util.Log
import bookimport.BookImportAnalytics
import com.blankj.utilcode.util.j_2
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.convertFailure
import com.solviria.app.core.model.toFailureOrNull
import com.solviria.app.data.datasource.local.book.db.BookDatabaseSource
import com.solviria.app.data.datasource.remote.book.api.BookApiDataSource
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareResultData
import com.solviria.app.data.model.dto.request.AddBookRequest
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.mapper.toBook
import com.solviria.app.data.model.mapper.toBookEntity
import com.solviria.app.data.repository.book.handler.progress.IReadingProgressSyncHandler
import com.solviria.data.model.book.BookSource
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import logging.Logger
import service.ServiceLocator
import thirdparty.ThirdPartyImportAnalytics

class BookRepository(
    private val appContext: Context,
    private val applicationScope: CoroutineScope,
    private val bookApiDataSource: BookApiDataSource,
    private val bookDatabaseSource: BookDatabaseSource,
    private val bookDownloader: IDownloader,
    private val readingProgressHandler: IReadingProgressSyncHandler,
) : IBookRepository, IBookRepositoryDelegate {

    companion object {
        private const val TAG = "BookRepository"
    }

    // 缓存数据库中的书籍列表，与数据库同步
    private val _dbBookListFlow = MutableStateFlow<List<Book>?>(null)

    private suspend fun addCommonBookToBookshelf(
        addBookRequest: AddBookRequest?,
        bookSource: BookSource,
    ): Result<Book> {
        addBookRequest ?: return Result.Failed(-1, "addBookRequest is null")
        val addResult = bookApiDataSource.addBook(addBookRequest)
        return if (addResult is Result.Success) {
            val bookDtoList = addResult.data
            // A successful call with no books adds nothing to the cache or the database.
            if (bookDtoList.isEmpty()) {
                return Result.EmptyData()
            }

            // Only the first returned book is cached and returned.
            val addedBook = bookDtoList[0].toBook(
                bookSource = bookSource,
                bookType = BookType.NORMAL
            )
            // The local insert comes before the list sync, so the new book is already visible
            // while the sync runs.
            addDBBook(0, addedBook)
            manualSyncBookList()

            Result.Success(addedBook)
        } else {
            addResult.toFailureOrNull() ?: Result.Failed(-1, "addBookRequest is null")
        }
    }

    private fun canChangeRemoteCover(bookId: String): Boolean {
        val book = getBookById(bookId) ?: return false
        // Cover changes go to the server only for cached books that are neither local-only nor
        // example books.
        return !book.isLocalOnlyBook && !book.isExampleBook
    }

    // 更改书籍时，同步更新数据库里的对应数据
    private suspend fun checkAndRenameDbBook(
        bookId: String,
        newBookTitle: String,
        newAuthor: String
    ): Result<*> {
        Logger.debug(
            TAG,
            "checkAndRenameDbBook: bookId=$bookId, newBookTitle=$newBookTitle, newAuthor=$newAuthor"
        )
        val book = getBookById(bookId)
        // 本地临时书，没在线上创建过，所以不必更改线上数据
        val remoteUpdateResult = if (book == null || !book.isLocalOnlyBook) {
            bookApiDataSource.renameBook(bookId, newBookTitle, newAuthor)
        } else {
            Result.Success(null)
        }

        // The database keeps the old title unless the remote rename succeeded. The remote result
        // is returned as is.
        if (remoteUpdateResult is Result.Success) {
            renameDbBook(bookId, newBookTitle, newAuthor)
        }

        return remoteUpdateResult
    }

    private fun cancelBookDownloads() {
        Logger.debug(TAG, "cancelBookDownloads")
        bookDownloader.cancel("book")
    }

    /**
     * 清空所有阅读进度同步任务
     */
    private fun cancelSyncAllReadingProgress() {
        Logger.debug(TAG, "cancelSyncAllReadingProgress")
        readingProgressHandler.clear()
    }

    /**
     * 检查并删除已转换书籍的[Book]文件资源
     */
    private fun checkAndDeleteImportBookUselessFileResource(book: Book) {
        val importState = book.importState
        // The source file is only handled for books that need type conversion and whose import is
        // Complete. Otherwise the converted copy may not exist yet.
        if (book.shouldConvertType()) {
            Logger.debug(TAG, "checkAndDeleteImportBookUselessFileResource: should convert type=${book.sourceFileType}")
            if (importState == ImportState.Complete) {
                val sourceFilePath = book.sourceFilePath
                Logger.debug(TAG, "checkAndDeleteImportBookUselessFileResource: sourceFilePath=$sourceFilePath")
                j_2.d(sourceFilePath)
            } else {
                Logger.debug(TAG, "checkAndDeleteImportBookUselessFileResource: can't delete source file. importState=$importState")
            }
        } else {
            Logger.debug(TAG, "checkAndDeleteImportBookUselessFileResource: shouldn't convert type=${book.sourceFileType}, can't delete file resource")
        }
    }

    private fun copyCoverUriToUploadFile(bookId: String, coverUri: Uri): File? {
        return try {
            val uploadDir = File(appContext.cacheDir, "book_cover_upload").apply {
                if (!exists()) {
                    mkdirs()
                }
            }
            // For example, "a/b c" becomes "a_b_c". The timestamp keeps repeated uploads for one
            // book from overwriting each other.
            val safeBookId = bookId.replace(Regex("[^A-Za-z0-9_-]"), "_")
            val targetFile = File(uploadDir, "cover_${safeBookId}_${System.currentTimeMillis()}.jpg")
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
        j_2.d(localFilePath)

        val cover = book.cover
        Logger.debug(TAG, "deleteBookFileResource: cover=$cover")
        j_2.d(cover)

        // 删除pdf,txt的epub解析缓存文件
        val epubCacheFilePath = localFilePath.replace(".pdf", ".epub", ignoreCase = false)
        j_2.d(epubCacheFilePath)

        val txtEpubCacheFilePath = localFilePath.replace(".txt", ".epub", ignoreCase = false)
        j_2.d(txtEpubCacheFilePath)
    }

    /**
     * 删除当前书籍阅读伴生的 cache
     */
    private fun deleteBookReaderCache(bookId: String, filePath: String) {
        // Runs on the application scope, so cleanup outlives the caller and finishes after
        // deleteBookResourceAndCache returns.
        applicationScope.launch {
            deleteReaderCacheFiles(bookId, filePath)
        }
    }

    private fun deleteBookResourceAndCache(book: Book) {
        deleteBookFileResource(book)
        deleteBookReaderCache(book.bookId, book.localFilePath)
    }

    private suspend fun deleteBooksFromDb(bookIds: List<String>): Result<Boolean> {
        val removeRemoteResultList = bookIds.mapNotNull {
            val book = getBookById(it)
            if (book == null || book.isLocalOnlyBook) {
                return@mapNotNull null
            }
            it
        }
        // If every id is local-only or unknown, no request is sent.
        val deleteResult = if (removeRemoteResultList.isEmpty()) {
            // 没有线上书籍可移除，直接返回成功状态
            Result.Success(Unit)
        } else {
            bookApiDataSource.deleteBooks(removeRemoteResultList)
        }
        // A server failure returns before anything local is removed, so the database and the
        // server stay in step.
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
        // The cached flow is updated before the database, so collectors see the replacement at the
        // head of the list at once. The old ids are then removed from the database and the new
        // book is written.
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
    private suspend fun addDBBook(index: Int, book: Book) {
        Logger.debug(TAG, "addDBBook: index=$index, bookId=${book.bookId}")

        val currentList = _dbBookListFlow.value
            ?.toMutableList()
            ?: mutableListOf()
        // Collectors of the cached list get the new book before the database write finishes. The
        // book always goes to the head of the list.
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
            // Sources other than these three are not tracked.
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
    private fun analyticsResultImportStatus(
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
}
