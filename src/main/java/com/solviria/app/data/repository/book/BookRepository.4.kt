package com.solviria.app.data.repository.book

import android.annotation.SuppressLint
import android.util.Log
import com.solviria.app.core.extensions.normalizeText
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareResultData
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.mapper.toBook
import com.solviria.app.data.datasource.local.book.db.BookDbDataSource
import com.solviria.app.data.datasource.local.book.example.BookPrefDataSource
import com.solviria.app.data.repository.book.handler.importing.AlreadyImportingException
import com.solviria.app.data.repository.book.handler.importing.IBookImportHandler
import com.solviria.data.model.book.BookSyncState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import logging.Logger

class BookRepository(
    private val applicationScope: CoroutineScope,
    private val bookDatabaseSource: BookDbDataSource,
    private val exampleBookSource: BookPrefDataSource,
    override val communicator: IBookRepository.ICommunicator,
    private val bookImportHandler: IBookImportHandler,
) : IBookRepository,
    IBookRepositoryDelegate {

    private val _dbBookListFlow = MutableStateFlow<List<Book>>(emptyList())
    private val _exampleBookListFlow = MutableStateFlow<List<Book>>(emptyList())

    // region: 数据库加载
    suspend fun loadBookList() {
        Logger.i("BookRepository", "loadBookList")
        // Both sources are read concurrently on the application scope. If either read throws,
        // await rethrows it and the steps below are skipped.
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
        // The flows are set only once both lists are loaded, so observers never see the database
        // list without its matching example list.
        _dbBookListFlow.value = dbBookList
        _exampleBookListFlow.value = exampleBookList
        // The example prefs are cleared only after their contents are in the flow. If a load
        // throws, this line is never reached and the prefs survive.
        exampleBookSource.deleteAll()
        // Listeners are notified only after both flows hold the new lists.
        communicator.onBookListLoaded()
        Logger.i("BookRepository", "loadBookList finished")
    }

    private suspend fun loadExampleBookList() {
        Logger.i("BookRepository", "loadExampleBookList")
        val exampleBookList = exampleBookSource.getAllBookPrefs().map { it.toBook(BookType.EXAMPLE) }
        _exampleBookListFlow.value = exampleBookList
    }
    // endregion

    // region: 书籍处理
    private fun handleUpdateExampleBookProgress(book: Book, locatorJsonString: String, updateTime: Long) {
        Logger.i("BookRepository", "handleUpdateExampleBookProgress: bookId=${book.bookId}")
        // This runs without waiting for the caller. The list is reloaded after the write so the
        // flow shows the stored progress.
        applicationScope.launch {
            exampleBookSource.updateProgress(book, locatorJsonString, updateTime)
            loadExampleBookList()
        }
    }

    private fun handleUpdateExampleBookTtsProgress(book: Book, ttsLocatorJsonString: String, updateTime: Long) {
        Logger.i("BookRepository", "handleUpdateExampleBookProgress: bookId=${book.bookId}")
        applicationScope.launch {
            exampleBookSource.updateTtsProgress(book, ttsLocatorJsonString, updateTime)
            loadExampleBookList()
        }
    }

    // Server metadata wins unless blank; local file, import/download and TTS state are kept
    fun mergeBook(bookFromServer: Book, localBook: Book, useLocalProgress: Boolean = false): Book {
        val title = bookFromServer.title.takeUnless { it.isBlank() } ?: localBook.title
        val normalizedAuthor = bookFromServer.author.normalizeText()
        // A blank server author becomes "Unknown" and never falls back to the local author, unlike
        // title and cover.
        val author = if (normalizedAuthor.isBlank()) "Unknown" else normalizedAuthor
        val cover = bookFromServer.cover.takeUnless { it.isBlank() } ?: localBook.cover
        val progress: String
        val lastReadAtMillis: Long
        // The server progress wins only when it is strictly newer. For example, local 500 and
        // server 800 take the server progress, while 800 and 800 keep the local one.
        if (!useLocalProgress && localBook.lastReadAtMillis < bookFromServer.lastReadAtMillis) {
            progress = bookFromServer.progress
            lastReadAtMillis = bookFromServer.lastReadAtMillis
        } else {
            progress = localBook.progress
            lastReadAtMillis = localBook.lastReadAtMillis
        }
        // For example, local 900 and server 700 give 900, so the merged book is never older than
        // either side.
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
            syncState = BookSyncState.SERVER_CONFIRMED,
        )
    }

    private suspend fun onBookBusinessSyncReady(bookId: String) {
        Logger.i("BookRepository", "onBookBusinessSyncReady: bookId=$bookId")
        communicator.onBookBusinessSyncReady(bookId)
    }
    // endregion

    // region: 导入处理
    @SuppressLint("DefaultLocale")
    fun importBook(bookId: String, resultData: ImportPrepareResultData) {
        applicationScope.launch {
            try {
                // This is tracked per import call, so a new import always applies its first state.
                var lastState: ImportState? = null
                bookImportHandler.importBook(bookId, resultData).collect { state ->
                    // Skip repeated emissions of the same state
                    if (state == lastState) return@collect
                    lastState = state
                    updateBookById(bookId) { it.copy(importState = state) }
                }
            } catch (e: AlreadyImportingException) {
                Logger.w("BookRepository", "importBook: is importing bookId=$bookId, e=$e")
            } catch (e: Exception) {
                Logger.e("BookRepository", "importBook: e=" + Log.getStackTraceString(e))
            }
        }
    }
    // endregion
}
