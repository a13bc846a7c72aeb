package com.solviria.app.page.search.advance.fragment

import com.solviria.app.page.search.advance.AdvanceSearchViewModel
import navigation.SearchState

/** Base of the advanced search page's parts: they act through the page's view model. */
open class AdvanceSearchFragmentBase(protected val viewModel: AdvanceSearchViewModel) {
    protected val logTag: String = javaClass.simpleName

    /** Shows a fragment in the page's container, or goes back. */
    protected fun dispatchState(state: SearchState) = viewModel.navigateState(state)
}
