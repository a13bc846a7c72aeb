package com.solviria.data.model.conversation

/** Kind of a stored conversation message. */
enum class ConversationMessageType {
    USER,
    AI,
    RAG_ACTIVATING,
    RAG_ERROR,
}
