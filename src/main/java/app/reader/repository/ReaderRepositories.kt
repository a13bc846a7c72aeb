package app.reader.repository

import com.solviria.app.core.model.Result
import readerapi.ReaderBookmarkRepository

/** Everything the reader asks of the host app during a reading session. */
interface ReaderRepositories {
    val highlightRepository: HighlightRepository
    val readingRecordRepository: ReadingRecordRepository
    val bookmarkRepository: ReaderBookmarkRepository
    val colorModeApplier: ColorModeApplier
    val conversationRepository: ConversationRepository
    val bookRepository: BookRepository
    val shareRepository: ShareRepository

    suspend fun isMultiEmotionTtsValid(forceRefresh: Boolean): Result<Boolean>
    suspend fun isMultiRoleTtsValid(forceRefresh: Boolean): Result<Boolean>

    /** The host's listener for the reader's reports; none unless the host gives one. */
    val listener: ReportListener? get() = null

    /** The open book as the error report names it: its id, and whether it is a store (online) book. */
    val bookInfoProvider: BookInfoProvider?
        get() = object : BookInfoProvider {
            override fun getBookId(): String? = bookRepository.bookId
            override fun isOnlineBook(bookId: String): Boolean = bookId.isNotEmpty() && !bookRepository.hasLocalFile(bookId)
        }

    fun interface ReportListener {
        fun onReport(report: ReaderReport)
    }

    interface BookInfoProvider {
        fun getBookId(): String?
        fun isOnlineBook(bookId: String): Boolean
    }
}

/** A reading report: the open book and the place shown. */
data class ReaderReport(val bookId: String?, val locator: org.readium.r2.shared.publication.Locator)
