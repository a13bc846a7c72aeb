package tk

import com.solviria.app.reader.model.ReaderConversation

/** One row of the AI conversation: a question, an answer or a system hint ([chapterInfo]). */
data class ConversationMessage(
    val id: Long,
    val type: ReaderConversation.MessageType,
    val timestamp: Long,
    val chapterInfo: ChapterInfo? = null,
    val content: String = "",
)
