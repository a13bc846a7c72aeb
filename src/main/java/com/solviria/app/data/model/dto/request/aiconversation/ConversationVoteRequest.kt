package com.solviria.app.data.model.dto.request.aiconversation

/** A vote on an answer of a reading chat: [vote] 1 up, -1 down, 0 withdrawn. */
data class ConversationVoteRequest(val chatId: String, val messageId: String, val vote: Int)
