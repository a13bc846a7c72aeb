/*
 * Hide state; its default tag matches the show state's dialog tag.
 */
package app.uistate

data class HideImportChoiceDialogUiState(
    val tag: String = "ImportChoiceDialog",
) : UiStateBase()
