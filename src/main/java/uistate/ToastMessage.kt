package uistate

/** A toast to show; [duration] 1 is long, any other value short. */
sealed class ToastMessage {
    abstract val message: String
    abstract val duration: Int

    data class Text(override val message: String, override val duration: Int = 0) : ToastMessage()

    data class Error(override val message: String, override val duration: Int = 0) : ToastMessage()
}
