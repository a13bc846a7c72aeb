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
}
