/*
 * The states of the search result screen: idle, loading, empty with an action that needs a
 * Context, error with a retry action, or the list of rows.
 */
package search.result

import android.content.Context
import callback.Action

sealed class SearchResultUiState {
    object Idle : SearchResultUiState()
    class Loading : SearchResultUiState()
    data class Empty(val clickOpenAmazonSearchAction: (Context) -> Unit) : SearchResultUiState()
    data class Error(val clickRetryAction: Action<Unit>) : SearchResultUiState()
    data class ShowSearchBookItems(val list: List<SearchBookItemUiState>) : SearchResultUiState()
}
