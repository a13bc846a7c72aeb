/*
 * Declares what the reader needs from the host about books: the open book's id and state, upload
 * events, local-file and sync checks, per-book search history and voice, and delete, pre-delete
 * check and rename calls that report through Result.
 */
package app.reader.repository

import com.solviria.app.core.model.Result
import com.solviria.app.reader.ReadingBookInfo
import com.solviria.app.reader.data.model.share.ShareBook
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import readermodel.BookOutlineItem
import readermodel.UploadProgressEvent2

/** The host app's books as the reader sees them: the open book, its upload and its settings. */
interface BookRepository {
    /** Null while no book is being read. */
    val bookId: String?
    val bookStateFlow: StateFlow<ReadingBookInfo?>
    /**
     * Upload progress comes as events on a SharedFlow, while the book itself is a StateFlow that
     * always holds its latest value.
     */
    val uploadProgressEventFlow: SharedFlow<UploadProgressEvent2>

    /**
     * ReaderRepositories.bookInfoProvider treats a book with a non-empty id and no local file as
     * an online book.
     */
    fun hasLocalFile(bookId: String): Boolean
    suspend fun isBookSynced(bookId: String): Boolean
    fun uploadBookIfNeeded(localFilePath: String): Result<Unit>
    fun clearCache()
    fun isExampleBook(bookId: String): Boolean
    suspend fun saveSearchContentHistory(bookId: String, data: List<String>)
    suspend fun getSearchContentHistory(bookId: String): List<String>
    suspend fun updateBookVoice(bookId: String, voiceId: String)
    suspend fun getBookVoice(bookId: String): List<BookOutlineItem>
    suspend fun deleteBooks(bookIds: List<String>): Result<Boolean>
    suspend fun deletePreCheck(bookIds: List<String>): Result<Pair<List<ShareBook>, List<ShareBook>>>
    suspend fun renameBook(bookId: String, newBookTitle: String?, newAuthor: String?): Result<Any?>
}
