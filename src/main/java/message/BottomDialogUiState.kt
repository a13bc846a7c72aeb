package message

/** A bottom dialog to show: the same parameters as any dialog of the view models. */
typealias BottomDialogUiState = uistate.DialogUiState
