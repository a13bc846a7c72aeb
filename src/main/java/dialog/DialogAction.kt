package dialog

sealed class DialogAction {
    /**
     * Defaults give a cancelable dialog with no dismiss callback.
     */
    data class ShowLoadingDialog(
        val cancelable: Boolean = true,
        val onDismiss: (() -> Unit)? = null,
    ) : DialogAction()

    object HideLoadingDialog : DialogAction()
}
