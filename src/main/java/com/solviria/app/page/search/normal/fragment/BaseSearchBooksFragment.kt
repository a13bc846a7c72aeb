package com.solviria.app.page.search.normal.fragment

import android.os.Bundle
import android.view.View
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.core.base.fragment.BaseVMFragment
import com.solviria.app.core.extensions.dp
import com.solviria.app.page.search.normal.SearchBooksViewModel

/**
 * A page of the search screen. Its view model is built with the screen's [SearchBooksViewModel]
 * as the factory's extra.
 */
abstract class BaseSearchBooksFragment<VB : ViewDataBinding, VM : BaseSearchFragmentViewModel>(
    layoutId: Int
) : BaseVMFragment<VB, VM>(layoutId) {

    /** Space in dp kept free under the page's list, where the screen's search bar floats. */
    open val listBottomMargin: Int = 0

    override fun getViewModelExtra(): Any =
        ViewModelProvider(requireActivity())[SearchBooksViewModel::class.java]

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, view.context.dp(listBottomMargin))
        super.onViewCreated(view, savedInstanceState)
    }
}
