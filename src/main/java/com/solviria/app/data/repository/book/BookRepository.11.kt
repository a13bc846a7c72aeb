package com.solviria.app.data.repository.book

import account.AccountManager
import analytics.AnalyticsReporter
import android.content.Context
import android.net.Uri
import android.util.Log
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.FileMetadata
import com.solviria.app.data.datasource.local.book.db.BookDbDataSource
import com.solviria.app.data.datasource.local.book.example.ExampleBookDataSource
import com.solviria.app.data.datasource.local.book.file.BookFileDataSource
import com.solviria.app.data.datasource.local.group.db.GroupDbDataSource
import com.solviria.app.data.datasource.remote.book.api.BookApiDataSource
import com.solviria.app.data.datasource.remote.group.GroupRemoteDataSource
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.model.domain.book.importing.BatchImportProgressEvent
import com.solviria.app.data.preference.searchcontent.ISearchContentPreference
import com.solviria.app.data.repository.book.handler.importing.AlreadyImportingException
import com.solviria.app.data.repository.book.handler.importing.IBookImportHandler
import com.solviria.data.db.manager.DatabaseManager
import com.solviria.data.model.book.BookSource
import com.solviria.mid.commonbiz.upload.UploadManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.n0_2
import logging.Logger
import network.NetworkMonitor

class BookRepository(
    private val context: Context,
    private val coroutineScope: n0_2,
    private val accountManager: AccountManager,
    private val bookFileDataSource: BookFileDataSource,
    private val uploadManager: UploadManager,
    private val bookApiDataSource: BookApiDataSource,
    private val databaseManager: DatabaseManager,
    private val bookDbDataSource: BookDbDataSource,
    private val exampleBookDataSource: ExampleBookDataSource,
    private val analyticsReporter: AnalyticsReporter,
    private val networkMonitor: NetworkMonitor,
    private val groupRemoteDataSource: GroupRemoteDataSource,
    private val groupDbDataSource: GroupDbDataSource,
    private val communicator: IBookRepository.ICommunicator,
    private val searchContentPreference: ISearchContentPreference,
    private val callback: () -> Unit = {}
) : IBookRepository, IBookRepositoryDelegate {

    private val bookImportHandler: IBookImportHandler

    override fun uploadBooksBatch(localBooks: List<Book>, uploadBooks: List<Book>): Flow<BatchImportProgressEvent> = flow<BatchImportProgressEvent> {
        val localImportBookToImportPairs = getBookToImportPairsList(localBooks)
        val uploadBookToImportPairs = getBookToImportPairsList(uploadBooks)

        val totalCount = localImportBookToImportPairs.size  + uploadBookToImportPairs.size
        // books in uploadBooks count as successful from the start
        var currentSuccessCount = uploadBookToImportPairs.size
        var currentFailedCount = 0

        val totalFileSize = localImportBookToImportPairs.sumOf { it.second.fileSize } +
            uploadBookToImportPairs.sumOf { it.second.fileSize }
        // Upload books count as done from the start, so progress starts above zero when
        // uploadBooks is not empty.
        var processedFileSize = uploadBookToImportPairs.sumOf { it.second.fileSize }

        // Starts with the upload books and gains each local book as it imports successfully.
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
                        // processedFileSize already holds this book's full size, so the partial
                        // share must drop to zero or it would be counted twice.
                        bookProgress = 0
                    } else if (importState.isFailed) {
                        processedFileSize += fileSize
                        currentFailedCount++
                        bookProgress = 0
                    } else {
                        bookProgress = importState.progress
                    }
                    // Partial credit for the book in flight. With totalFileSize 1000,
                    // processedFileSize 200 and a 400-byte book at 50%, doneFileSize is 200 + 400
                    // * 50 / 100 = 400, so totalProgress is 40.
                    val doneFileSize = processedFileSize + fileSize * bookProgress / 100
                    // Guards against dividing by zero when there are no books or every file size
                    // is zero.
                    val totalProgress = if (totalFileSize > 0) (doneFileSize * 100 / totalFileSize).toInt() else 0
                    emit(BatchImportProgressEvent(totalCount, currentSuccessCount, currentFailedCount, totalProgress, false, uploadBookList))
                }
            } catch (e: AlreadyImportingException) {
                Logger.warn("BookRepository", "importBooksBatch: is importing bookId=$bookId, e=$e")
            } catch (e: Exception) {
                Logger.error("BookRepository", "importBooksBatch: e=${Log.getStackTraceString(e)}")
            }
        }
        // The closing event always reports 100 and finished, whatever the failure count.
        val progressEvent = BatchImportProgressEvent(totalCount, currentSuccessCount, currentFailedCount, 100, true, uploadBookList)
        Logger.info("BookRepository", "importBooksBatch all complete: successCount=$currentSuccessCount,totalCount=$totalCount,failedCount=${currentFailedCount}")
        emit(progressEvent)
        // Runs only after the final event has been emitted.
        manualSyncBookList()
    }

    override suspend fun uploadCustomCover(
        bookId: String,
        coverUri: Uri
    ): Result<Book> {
        Logger.info("BookRepository", "uploadCustomCover: bookId=$bookId, coverUri=$coverUri")
        // 设置自定义封面前先判断当前书籍是否支持修改封面，如果不支持则直接返回
        if (!canChangeRemoteCover(bookId)) return Result.Failed(-1, "book cover change unsupported")

        // The cover is copied to a local file first; a null copy ends the call without contacting
        // the server.
        val copyResult = copyCoverUriToUploadFile(bookId, coverUri)
            ?: return Result.Failed(-1, "copy cover failed")

        try {
            val uploadResult = bookApiDataSource.uploadCover(bookId, copyResult)
            // On success the book is fetched again from the server to pick up the new cover; other
            // results are passed through.
            return when (uploadResult) {
                is Result.Success -> refreshBookCoverFromServer(bookId)
                is Result.EmptyData -> Result.EmptyData(uploadResult.msg)
                is Result.Error -> Result.Error(uploadResult.exception)
                is Result.Failed -> Result.Failed(uploadResult.errorCode, uploadResult.errorMsg)
                Result.Idle -> Result.Idle
            }
        } finally {
            // The temporary copy is removed whether the upload succeeds, fails or throws.
            copyResult.delete()
        }
    }

    override suspend fun checkSupportedFileType(metadata: FileMetadata): Boolean {
        Logger.info("BookRepository", "checkSupportedFileType: metadata.mimeType=${metadata.mimeType} ext=${metadata.extension}")
        // MIME type is checked first; the extension is only a fallback when the MIME type is not
        // recognised.
        if (BookFileType.isSupportedImportMimeTypes(metadata.mimeType)) {
            return true
        }
        val fileType = BookFileType.fromExtension(metadata.extension)
        return BookFileType.isSupportedImportType(fileType)
    }

    private data class AnalyticsConvertResult(
        val fileType: BookFileType,
        val isBookConvertSuccess: Boolean,
        val bookSource: BookSource
    )

    companion object

}
