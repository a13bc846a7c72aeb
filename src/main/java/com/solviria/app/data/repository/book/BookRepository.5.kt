package com.solviria.app.data.repository.book

import android.content.Context
import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.local.book.example.BookPrefDataSource
import com.solviria.app.data.datasource.remote.book.api.BookApiDataSource
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.mapper.toBook
import com.solviria.app.data.repository.book.handler.importing.IBookImportHandler
import com.solviria.data.model.book.BookSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import logging.Logger

/** 书籍仓库实现，负责统一协调本地书库、示例书与导入链路中的数据流转。 */
class BookRepository(
    private val applicationScope: CoroutineScope,
    private val bookApiDataSource: BookApiDataSource,
    private val exampleBookSource: BookPrefDataSource,
    private val currentTimeMillisProvider: () -> Long,
    private val bookImportHandler: IBookImportHandler,
) : IBookRepository, IBookRepositoryDelegate {
    /**
     * The value is nullable. replaceMemoryBook keeps a null list as null rather than turning it
     * into an empty one.
     */
    private val _dbBookListFlow = MutableStateFlow<List<Book>?>(emptyList())

    /**
     * With replay = 1 a late subscriber still receives the most recent book. The extra buffer slot
     * lets tryEmit from non-suspending paths succeed unless a slow collector has filled that slot.
     */
    private val _updateBookFlow = MutableSharedFlow<Book>(replay = 1, extraBufferCapacity = 1)

    /** 置顶或取消置顶数据库书籍并回写状态。 */
    private suspend fun pinDbBooks(bookList: List<Book>) {
        // A single timestamp is read once, so every book pinned in this batch gets the same
        // updatedAtMillis.
        val now = currentTimeMillisProvider.invoke()

        for (book in bookList) {
            // Ids with no stored book are skipped without any error or emission.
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
        // An empty batch returns early, which also avoids a needless reload.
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
        // The list is reloaded once, after all pin writes, instead of once per book.
        loadExampleBookList()
    }

    /** 将导入链上下文透传给导入处理器，并根据调用场景决定是否广播进度状态。 */
    private fun prepareForImport(
        context: Context,
        importBookParams: IBookRepository.ImportBookParams,
        emitState: Boolean = true,
    ) {
        Logger.d(TAG, "prepareForImport: importBookParams=$importBookParams")

        // The import runs in the application scope, so it outlives the caller. This function
        // returns before any import state is collected.
        applicationScope.launch {
            bookImportHandler.prepareForImport(context, importBookParams).collect(
                ImportStateCollector(
                    emitState = emitState,
                    repository = this@BookRepository,
                ),
            )
        }
    }

    /** 基于持久化路径重新导入书籍。 */
    private fun reImportBook(book: Book) {
        val bookId = book.bookId
        Logger.d(TAG, "reImportBook: bookId=$bookId")

        // The user's current title overrides the one derived from the file. A null result means no
        // prepare data exists for the stored path, and nothing is imported.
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
                // Local type, url md5 and source are passed in so the server copy does not reset
                // them. A book not yet stored falls back to NORMAL and UnknownSource.
                val localBookType = oldBook?.bookType ?: BookType.NORMAL
                val localThirdPartyUrlMd5 = oldBook?.thirdPartyBookUrlMd5
                val localBookSource = oldBook?.bookSource ?: BookSource.UnknownSource
                var book =
                    dto.toBook(
                        bookType = localBookType,
                        thirdPartyBookUrlMd5 = localThirdPartyUrlMd5,
                        bookSource = localBookSource,
                    )
                // For a stored book only cover and updatedAtMillis come from the server. For
                // example, a server time of 0 becomes the current time.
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

                updateDBBookAndMemory(book)
                _updateBookFlow.tryEmit(book)

                refreshDisplayBookList()

                Result.Success(book)
            }

            is Result.EmptyData -> Result.EmptyData(response.msg)
            is Result.Error -> Result.Error(response.exception)
            is Result.Failed -> Result.Failed(response.errorCode, response.errorMsg)
            // Non-success responses are passed through without touching local data.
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
            title = newBookTitle,
            author = newAuthor,
            updatedAtMillis = updatedAtMillis,
        )
        if (!renamed) {
            // On failure nothing is reloaded or emitted.
            return Result.Failed(-1, "rename failed")
        }

        loadExampleBookList()
        // The book is read again after the reload so the emitted copy carries the new title and
        // author.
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
    private fun retryWhenImportFailed(book: Book) {
        Logger.d(TAG, "retryWhenImportFailed: bookId=${book.bookId}")

        reImportBook(book)
    }

    /** 按降序规则对书籍列表排序。 */
    private fun sortBookList(bookList: List<Book>): List<Book> {
        val sortedList =
            bookList.sortedWith(DescendingBookComparator())

        return sortedList
    }

    private companion object {
        private const val TAG = "BookRepository"
    }
}
