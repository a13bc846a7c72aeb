package conversation

import tk.ConversationMessage

/** What the AI conversation dialog shows: its rows, and whether an answer is on its way. */
data class ConversationUiState(
    val messages: List<ConversationMessage> = emptyList(),
    val isAnswering: Boolean = false,
) {
    val isEmpty: Boolean get() = messages.isEmpty()
}
