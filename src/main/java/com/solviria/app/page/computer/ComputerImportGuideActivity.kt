/*
 * Shows the computer-import guide as a static page: the title is set in initView, and the view
 * model has nothing to observe.
 */
package com.solviria.app.page.computer

import app.ui.binding.ActivityComputerImportGuideBinding
import com.readify.app.cn.R
import com.solviria.app.core.base.activity.BaseVMActivity
import navigation.NavigationRequest

/** How to import books from a computer, step by step. */
class ComputerImportGuideActivity :
    BaseVMActivity<ActivityComputerImportGuideBinding, ComputerImportGuideViewModel>(R.layout.activity_computer_import_guide) {

    companion object {
        /**
         * The request carries no extras, so the page looks the same however it is opened.
         */
        fun createIntent(): NavigationRequest = NavigationRequest(ComputerImportGuideActivity::class.java)
    }

    override fun getBindingVariableId(): Int = 21

    override fun initView() {
        titleBar.setTitleText(R.string.str_import_via_computer)
    }

    override fun observeViewModel() {
    }
}
