package com.solviria.app.page.search.normal.fragment

import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.page.search.normal.SearchBooksViewModel

/** View model of a page inside the search screen; it reaches the screen's own view model. */
abstract class BaseSearchFragmentViewModel(
    protected val searchBooksViewModel: SearchBooksViewModel
) : BaseViewModel()
