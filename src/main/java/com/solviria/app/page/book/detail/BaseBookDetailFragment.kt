package com.solviria.app.page.book.detail

import androidx.databinding.ViewDataBinding
import com.solviria.app.core.base.fragment.BaseVMFragment
import com.solviria.app.core.base.viewmodel.BaseViewModel

/** Book detail pages: the view set-up, then the view model's observers; back goes to the page first. */
abstract class BaseBookDetailFragment<VB : ViewDataBinding, VM : BaseViewModel>(layoutId: Int) :
    BaseVMFragment<VB, VM>(layoutId) {

    abstract fun initView()

    open fun initVMData() {}

    abstract fun getFragmentId(): Int

    /** True when the page consumed the back press. */
    open fun onBackPressed(): Boolean = false

    final override fun initViews() = initView()

    final override fun observeViewModel() = initVMData()
}
