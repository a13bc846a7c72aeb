/*
 * Declares suspend operations over stored conversation messages and AI conversation sessions,
 * looked up by book id or session id. The paged variants take a limit and an offset. Messages are
 * addressed by a numeric message id for content and vote updates. Both messages and sessions can
 * be moved from one book id to another.
 */
package com.solviria.app.data.datasource.local.conversion.db

import com.solviria.data.db.entity.AiConversationSessionEntity
import com.solviria.data.db.entity.ConversationEntity
import com.solviria.data.model.conversation.ConversationMessageType
import com.solviria.data.model.conversation.ConversationVoteStatus

interface ConversionDataSource {

    suspend fun getConversationsByBookId(bookId: String): List<ConversationEntity>

    suspend fun getConversationsByBookIdPaged(bookId: String, limit: Int, offset: Int): List<ConversationEntity>

    suspend fun insertConversation(conversation: ConversationEntity)

    /**
     * Reassigns messages from oldBookId to newBookId. Sessions are moved separately by
     * updateSessionsBookId.
     */
    suspend fun updateConversationsBookId(oldBookId: String, newBookId: String)

    suspend fun getConversationsBySessionId(sessionId: String): List<ConversationEntity>

    suspend fun getLatestSessionByBookId(bookId: String): AiConversationSessionEntity?

    suspend fun updateSessionsBookId(oldBookId: String, newBookId: String)

    suspend fun insertSession(session: AiConversationSessionEntity)

    suspend fun getConversationsBySessionIdPaged(
        sessionId: String,
        limit: Int,
        offset: Int
    ): List<ConversationEntity>

    suspend fun updateConversationContent(
        messageId: Long,
        content: String,
        messageType: ConversationMessageType
    )

    suspend fun updateConversationVoteStatus(
        messageId: Long,
        voteStatus: ConversationVoteStatus
    )
}
