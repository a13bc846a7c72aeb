package com.solviria.app.data.repository.book

import com.solviria.app.core.model.Result
import com.solviria.app.core.model.convertFailure
import com.solviria.app.data.datasource.local.book.example.BookPrefDataSource
import com.solviria.app.data.datasource.remote.book.api.BookApiDataSource
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.dto.request.PinBookRequest
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.mapper.toBook
import com.solviria.data.db.manager.AppDBManager
import com.solviria.data.model.book.BookSyncState
import kotlinx.coroutines.flow.m_2
import logging.Logger

class BookRepository(
    private val bookApiDataSource: BookApiDataSource,
    private val appDBManager: AppDBManager,
    internal val exampleBookSource: BookPrefDataSource,
    private val currentTimeMillisProvider: () -> Long,
    internal val _updateBookFlow: m_2<Book>,
    override val libraryGroupRepository: ILibraryGroupRepository,
) : IBookRepository,
    IBookRepositoryDelegate {

    override suspend fun markBooksMetadataSynced(bookIds: List<String>) {
        // Blank ids are dropped and duplicates removed, so each book is written and emitted at
        // most once. Empty input does nothing.
        val normalizedBookIds = bookIds.filter { it.isNotBlank() }.distinct()
        if (normalizedBookIds.isEmpty()) return
        Logger.info("BookRepository", "markBooksMetadataSynced: bookIds=$normalizedBookIds")
        val bookDao = appDBManager.database?.bookDao()
        normalizedBookIds.forEach { bookId ->
            val book = getBookById(bookId)
                ?: bookDao?.getById(bookId)?.toBook(BookType.NORMAL)
                ?: return@forEach
            // Books that can already sync business data keep their current state. Only the others
            // become METADATA_SYNCED.
            if (book.canSyncBusinessData()) return@forEach
            val updatedBook = book.copy(
                updatedAt = currentTimeMillisProvider(),
                syncState = BookSyncState.METADATA_SYNCED
            )
            // Memory and DB are both updated before the flow emits the change.
            replaceMemoryBook(updatedBook)
            updateDBBook(updatedBook)
            _updateBookFlow.a(updatedBook)
        }
    }

    override suspend fun moveBooksToGroup(
        bookIds: List<String>,
        targetGroupId: Int?
    ): Result<Any?> {
        val needRequestBookIds = mutableListOf<String>()
        var shouldRefreshExampleBooks = false
        bookIds.forEach { bookId ->
            val book = getBookById(bookId)
            // The local-only check comes first, so such a book goes to the DB even if its id also
            // matches an example book.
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
            // Only books needing the server are sent. Their DB group ids change only after
            // success.
            val result = libraryGroupRepository.moveBooksToGroup(needRequestBookIds, targetGroupId)
            if (result is Result.Success) {
                needRequestBookIds.forEach {
                    updateDbBookGroupId(it, targetGroupId)
                }
                refreshDisplayBookList()        // 整理完书后，需要更新显示列表
                // 非示例书直接更新到数据库
            } else {
                // On failure the remote books keep their old group. Local-only and example books
                // changed above are not reverted.
                return result.convertFailure()
            }
            if (shouldRefreshExampleBooks) {
                loadExampleBookList()
            }
            return result
        } else {
            // Also reached when bookIds is empty, which returns Success(null).
            refreshDisplayBookList()
            Logger.info("BookRepository", "moveBooksToGroup: no book need to request net!")
        }
        if (shouldRefreshExampleBooks) {
            loadExampleBookList()
        }
        return Result.Success(null)
    }

    override suspend fun moveBooksToGroupInDb(
        bookIds: List<String>,
        targetGroupId: Int?
    ) {
        Logger.info(
            "BookRepository",
            "moveBooksToGroupInDb: bookId=$bookIds, groupId=$targetGroupId"
        )
        var shouldRefreshExampleBooks = false
        // No server call here. Every non-example book is written straight to the DB.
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

    override suspend fun pinBook(bookList: List<Book>): Result<Any?> {
        Logger.info("BookRepository", "pinBook: bookList=$bookList")
        // An empty list succeeds without any call.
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
            // The request carries each book's target pinned flag and pinTime. On failure nothing
            // local has changed yet.
            val pinResult = bookApiDataSource.pinBook(request)
            if (pinResult !is Result.Success) {
                return pinResult
            }
        }
        // Local-only books are pinned in the DB as well. Only example books go to their own
        // source.
        val requiresDb = bookList.filter { !isExampleBook(it.bookId) }
        pinDbBooks(requiresDb)
        val requiresExample = bookList.filter { isExampleBook(it.bookId) }
        pinExampleBooks(requiresExample)
        refreshDisplayBookList()
        return Result.Success(Unit)
    }

}
