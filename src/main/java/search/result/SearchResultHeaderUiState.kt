/*
 * Holds the result header text and a loading flag; by default the text is empty and loading is
 * hidden.
 */
package search.result

import dialog.TextValue

data class SearchResultHeaderUiState(
    val text: TextValue = TextValue.Text(""),
    val showLoading: Boolean = false
)
