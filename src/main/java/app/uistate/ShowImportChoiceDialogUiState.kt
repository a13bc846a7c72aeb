package app.uistate

data class ShowImportChoiceDialogUiState(
    val onSearchForBooksOnlineAction: () -> Unit,
    val onImportFromFileClickAction: () -> Unit,
    val onImportFromComputerClickAction: () -> Unit,
    val tag: String = "ImportChoiceDialog",
) : UiStateBase()
