/*
 * One shelves sort option, whose click action receives an option state.
 */
package app.uistate

import dialog.TextValue

data class ShelvesSortUiState(
    val id: String,
    val name: TextValue,
    val checked: Boolean,
    val onClickAction: (ShelvesSortUiState) -> Unit
)
