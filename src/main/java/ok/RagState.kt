package ok

/** The book's AI index as the AI conversation shows it: off, being built (with its progress), open, or failed. */
sealed class RagState {
    object RagIdleState : RagState()
    data class RagActivatingState(val progress: Int) : RagState()
    object RagOpenState : RagState()
    object RagErrorState : RagState()
}
