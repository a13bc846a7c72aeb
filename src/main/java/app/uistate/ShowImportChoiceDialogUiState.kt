package app.uistate

data class ShowImportChoiceDialogUiState(
    val onSearchForBooksOnlineAction: () -> Unit,
    val onImportFromFileClickAction: () -> Unit,
    val onImportFromComputerClickAction: () -> Unit,
    val tag: String = "ImportChoiceDialog",
) : UiStateBase() {
    /** The choices in the dialog's order: find books online, import from files, import from a computer. */
    constructor(
        primaryAction: () -> Unit,
        secondaryAction: () -> Unit,
        tertiaryAction: () -> Unit,
    ) : this(
        onSearchForBooksOnlineAction = primaryAction,
        onImportFromFileClickAction = secondaryAction,
        onImportFromComputerClickAction = tertiaryAction,
    )
}
