/*
 * Declares the book repository contract: StateFlow and SharedFlow getters publish the display
 * list, book updates, id changes, import and upload progress and third-party download states,
 * while the other methods look up, import, sync, upload, download, customize, group and delete
 * books. Import requests are built as ImportBookParams, normally through the companion factories,
 * and passed as a list to importBooks. Third-party downloads take ThirdPartyBookDownloadParams,
 * whose key also indexes the download-state flow and lookup. Group operations sit behind the
 * separate ILibraryGroupRepository returned by getLibraryGroupRepository. ICommunicator declares
 * three callbacks: a member-login check, a list-loaded notice and a per-book sync-ready notice.
 */
package com.solviria.app.data.repository.book

import android.content.Context
import android.net.Uri
import android.util.Size
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.FileTextReader
import com.solviria.app.core.utils.FileMetadata
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.model.domain.book.BookListWrapper
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.model.domain.book.RecommendCover
import com.solviria.app.data.model.domain.book.importing.BatchImportProgressEvent
import com.solviria.app.data.model.domain.book.importing.UploadProgressEvent
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareProcessData
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookDownloadState
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookKey
import com.solviria.app.data.model.dto.request.CustomizationRequest
import com.solviria.app.data.model.dto.response.CustomizationDTO
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.data.model.book.BookSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import fileutil.FileNameUtils
import java.io.File

interface IBookRepository {

    /**
     * onBookBusinessSyncReady is suspend, so whoever calls it must do so from a coroutine; the
     * other two callbacks are plain calls.
     */
    interface ICommunicator {
        fun isNotMemberLogin(): Boolean
        fun onBookListLoaded()
        suspend fun onBookBusinessSyncReady(bookId: String)
    }

    /**
     * Only bookSource, uri and coverMaxSize are required; the other fields default to null.
     * prefetchedMetadata has the same FileMetadata type that getUriMetadata returns, so a caller
     * can pass along metadata it has already read.
     */
    data class ImportBookParams(
        val bookSource: BookSource,
        val uri: Uri,
        val coverMaxSize: Size,
        val title: String? = null,
        val author: String? = null,
        val cover: String? = null,
        val thirdPartyBookUrlMd5: String? = null,
        val prefetchedMetadata: FileMetadata? = null
    ) {
        companion object {
            /**
             * Tags the request as UserImport and caps the cover at the screen size (width,
             * height). Title, author, cover and thirdPartyBookUrlMd5 stay null.
             */
            fun createUserImportParams(
                context: Context,
                uri: Uri,
                prefetchedMetadata: FileMetadata? = null
            ): ImportBookParams {
                return ImportBookParams(
                    bookSource = BookSource.UserImport,
                    uri = uri,
                    coverMaxSize = Size(
                        FileNameUtils.getScreenWidth(context),
                        FileNameUtils.getScreenHeight(context)
                    ),
                    prefetchedMetadata = prefetchedMetadata
                )
            }

            fun createThirdPartyParams(
                context: Context,
                thirdPartySource: BookSource.ThirdPartySource,
                filePath: String,
                downloadUrl: String,
                title: String?,
                author: String?,
                cover: String?
            ): ImportBookParams {
                return ImportBookParams(
                    bookSource = thirdPartySource,
                    uri = Uri.fromFile(File(filePath)),
                    coverMaxSize = Size(
                        FileNameUtils.getScreenWidth(context),
                        FileNameUtils.getScreenHeight(context)
                    ),
                    title = title,
                    author = author,
                    cover = cover,
                    thirdPartyBookUrlMd5 = FileTextReader.toMd5(downloadUrl)
                )
            }
        }
    }

    /**
     * Unlike ImportBookParams, title, author and cover are non-null here. key is the same
     * ThirdPartyBookKey that getBookByThirdPartyBookKey and getThirdPartyBookDownloadState accept.
     */
    data class ThirdPartyBookDownloadParams(
        val key: ThirdPartyBookKey,
        val bookTitle: String,
        val author: String,
        val cover: String,
        val bookFileType: BookFileType,
        val thirdPartySource: BookSource.ThirdPartySource
    )

    /**
     * 获取内部状态
     */
    fun getAllDisplayBookListWrapperFlow(): StateFlow<BookListWrapper>
    /**
     * These are SharedFlow, not StateFlow: they hold no current value that a new subscriber reads
     * on demand, unlike the display list flow above.
     */
    fun getUpdateBookFlow(): SharedFlow<Book>
    fun getBookIdChangeFlow(): SharedFlow<Pair<String, String>>

    // 导入进度事件流
    fun getImportPrepareProcessDataFlow(): SharedFlow<ImportPrepareProcessData>
    fun getUploadProgressEventFlow(): SharedFlow<UploadProgressEvent>
    /**
     * moveBooksToGroup is declared both here and on the group repository, with Result<Any?> here
     * and Result<Any> there.
     */
    fun getLibraryGroupRepository(): ILibraryGroupRepository

    suspend fun markBooksMetadataSynced(bookIds: List<String>)

    /**
     * 获取数据
     */

    fun getBookById(bookId: String): Book?
    fun getBookBySourcePdbId(sourcePdbId: String): Book?
    fun getBookByS3Id(s3Id: String): Book?
    fun getBookByThirdPartyBookKey(
        key: ThirdPartyBookKey,
    ): Book?

    /**
     * 判断指定 bookId 对应的显示模型是否为范例书。
     */
    fun isExampleBook(bookId: String): Boolean
    /**
     * Unlike the synchronous single-book getters, which return a nullable Book, this lookup is
     * suspend and returns a map keyed by book id.
     */
    suspend fun getBooksMapByIds(bookIds: List<String>): Map<String, Book>

    fun getAllDisplayBookList(): List<Book>

    fun getThirdPartyBookDownloadStateFlow(): SharedFlow<Pair<ThirdPartyBookKey, ThirdPartyBookDownloadState>>
    /**
     * Gives the current state for one key synchronously, so a caller can read it before or without
     * collecting the flow above.
     */
    fun getThirdPartyBookDownloadState(key: ThirdPartyBookKey): ThirdPartyBookDownloadState

    fun getOpenLibraryBookMap(): Map<String, Book>

    fun cancelAllThirdPartyBookDownloads()

    fun refreshDisplayBookList()

    suspend fun renameBook(
        bookId: String,
        newBookTitle: String,
        newAuthor: String,
    ): Result<Any>

    /**
     * There are two levels of outcome: the Result can fail, or it can succeed with a null Book.
     */
    suspend fun checkBookIsPublication(bookId: String): Result<Book?>

    /**
     * 是否需要上传
     */
    suspend fun isNeedUpload(bookId: String): Boolean


    // 获取文件的元数据
    suspend fun getUriMetadata(uri: Uri): FileMetadata

    suspend fun checkSupportedFileType(uri: Uri): Boolean
    /**
     * This overload accepts metadata already obtained, for example from getUriMetadata, instead of
     * a Uri.
     */
    suspend fun checkSupportedFileType(metadata: FileMetadata): Boolean

    /**
     * This call is not suspend, returns Result<Unit> directly, and is keyed by local file path
     * rather than by book id.
     */
    fun uploadBookIfNeeded(localFilePath: String): Result<Unit>


    /**
     * 同步书
     */
    fun manualSyncBookList()

    fun syncAllGroupList()
    /**
     * Progress is observed by collecting the returned Flow of BatchImportProgressEvent.
     */
    fun uploadBooksBatch(localBooks: List<Book>, uploadBooks: List<Book>): Flow<BatchImportProgressEvent>

    /**
     * 导入书（批量）
     * @param context 上下文
     * @param paramsList 导入参数列表
     * @param emitStateByEach 是否发送单个导入事件
     */
    fun importBooks(
        context: Context, paramsList: List<ImportBookParams>, emitStateByEach: Boolean = true
    )

    /**
     * 判断指定 uriMd5 对应的书籍是否已导入。
     */
    fun existsBookBeenImported(uriMd5: String): Boolean

    /**
     * 下载书籍
     */
    fun downloadBook(bookId: String)

    suspend fun addDbBooksAndSync(bookList: List<Book>)
    /**
     * The s3Id is the same kind of key that getBookByS3Id looks up.
     */
    suspend fun addOpenLibraryBookToBookshelf(s3Id: String): Result<Book>

    suspend fun getCustomizations(
        bookId: String,
        keyList: List<String>
    ): Result<List<CustomizationDTO>>

    suspend fun getNativeBookList(): List<Book>

    suspend fun uploadCustomCover(bookId: String, coverUri: Uri): Result<Book>

    /**
     * The cover to apply is identified by coverSource together with candidateId.
     */
    suspend fun selectCover(
        bookId: String,
        coverSource: String,
        candidateId: String,
    ): Result<Book>

    suspend fun queryRecommendCover(bookId: String): Result<RecommendCover>

    suspend fun updateCustomizations(request: CustomizationRequest): Result<Any>

    // 读阅进度相关

    fun updateReadProgress(bookId: String, locatorJsonString: String)

    /**
     * Like updateReadProgress, this takes the locator as a JSON string and is not suspend.
     */
    fun updateTtsProgress(bookId: String, ttsLocatorJson: String)

    /**
     * 重试
     */
    fun retry(bookId: String)

    /**
     * 获取书架搜索历史
     */
    suspend fun getShelveSearchHistory(): List<String>

    /**
     * 设置书架搜索历史
     */
    suspend fun saveShelveSearchHistory(data: List<String>)

    /**
     * 获取书籍内容搜索历史
     * @param bookId 书籍ID
     */
    suspend fun getSearchContentHistory(bookId: String): List<String>

    /**
     * 设置书籍内容搜索历史
     * @param bookId 书籍ID
     * @param data 搜索历史数据
     */
    suspend fun saveSearchContentHistory(
        bookId: String,
        data: List<String>,
    )

    suspend fun addClassicLibraryBookToBookshelf(bookInfo: RecommendBookInfo): Result<Book>

    /**
     * Returns Unit, so callers follow the download through getThirdPartyBookDownloadStateFlow and
     * getThirdPartyBookDownloadState, both keyed by params.key.
     */
    fun downloadThirdPartyBook(
        context: Context,
        params: ThirdPartyBookDownloadParams,
    )

    suspend fun retryWhenBookConvertFailed(book: Book)

    /**
     * Takes Book objects, unlike the id-based moveBooksToGroup and deleteBooks.
     */
    suspend fun pinBook(bookList: List<Book>): Result<Any?>

    /**
     * targetGroupId is nullable. The in-db variant below changes only the local database.
     */
    suspend fun moveBooksToGroup(bookIds: List<String>, targetGroupId: Int?): Result<Any?>

    /**
     * 移动分组（只修改本地数据库）
     */
    suspend fun moveBooksToGroupInDb(bookIds: List<String>, targetGroupId: Int?)

    /**
     * Returns two ShareBook lists as a Pair. The signature does not name what separates them.
     */
    suspend fun deletePreCheck(bookIds: List<String>): Result<Pair<List<ShareBook>, List<ShareBook>>>
    suspend fun deleteBooks(bookIds: List<String>): Result<Boolean>

    /**
     * Splits the given books into two lists returned as a Pair.
     */
    suspend fun getPartitionBooks(books: List<Book>): Pair<List<Book>, List<Book>>
}
