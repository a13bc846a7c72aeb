/*
 * A fragment base around the advance search view model whose cancel handler logs the click and
 * dispatches the search cancel state.
 */
package app.search.advance

import com.solviria.app.page.search.advance.AdvanceSearchViewModel
import com.solviria.app.page.search.advance.fragment.AdvanceSearchFragmentBase
import logging.Logger
import navigation.SearchState

class AdvanceSearchTracker(viewModel: AdvanceSearchViewModel) : AdvanceSearchFragmentBase(viewModel) {

    fun onCancelClicked() {
        Logger.d(logTag, "onClickCancelBtn")
        dispatchState(SearchState.CancelState)
    }
}
