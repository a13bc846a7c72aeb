/*
 * Holds the search bar hint and the action run when it is tapped.
 */
package app.uistate

import dialog.TextValue

data class HomeSearchBarUiState(
    val hint: TextValue,
    val clickSearchBarAction: () -> Unit
)
