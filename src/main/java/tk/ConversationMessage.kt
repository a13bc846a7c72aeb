package tk

import com.solviria.data.model.conversation.ConversationMessageType

/** One row of the AI conversation: a question, an answer or a system hint ([chapterInfo]). */
data class ConversationMessage(
    val id: Long,
    val type: ConversationMessageType,
    val timestamp: Long,
    val chapterInfo: ChapterInfo? = null,
    val content: String = "",
)
