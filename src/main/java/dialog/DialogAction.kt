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

    /** A blocking progress dialog shown as the page's common dialog; dismissDialog takes it down. */
    data class Show(val cancelable: Boolean) : DialogAction(), uistate.DialogUiState
    companion object {
        /** The loading dialog's options, as the pages that show it by hand name them. */
        fun Options(cancelable: Boolean = true, onDismiss: (() -> Unit)? = null) = ShowLoadingDialog(cancelable, onDismiss)
    }
}
