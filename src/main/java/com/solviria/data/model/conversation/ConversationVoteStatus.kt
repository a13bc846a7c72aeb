package com.solviria.data.model.conversation

/** The user's vote on an answer. */
enum class ConversationVoteStatus {
    NONE,
    UP,
    DOWN,
}
