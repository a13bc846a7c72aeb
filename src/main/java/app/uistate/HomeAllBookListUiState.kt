package app.uistate

import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.HomeAllBookUiState

data class HomeAllBookListUiState(
    val homeAllBookDisplayMode: HomeAllBookDisplayMode,
    val list: List<HomeAllBookUiState>
) {
    /** The books, under the name the home view model reads. */
    val bookList: List<HomeAllBookUiState> get() = list
}
