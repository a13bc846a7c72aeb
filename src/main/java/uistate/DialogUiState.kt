package uistate

/** What a page's common dialog shows: a dialog.DialogParams, or [DismissDialogState]. */
interface DialogUiState

/** Dismisses the common dialog shown under [tag]. */
data class DismissDialogState(val tag: String = DEFAULT_DIALOG_TAG) : DialogUiState

const val DEFAULT_DIALOG_TAG = "common_dialog"
