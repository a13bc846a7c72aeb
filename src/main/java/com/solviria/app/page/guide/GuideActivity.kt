/*
 * Shows the first-launch guide one page at a time. Taps on the action button and on skip go to the
 * view model, and each pageIndex change redraws the image, texts and button label from the view
 * model's page list.
 */
package com.solviria.app.page.guide

import android.view.View
import app.ui.binding.GuideBinding
import com.readify.app.cn.R
import com.solviria.app.core.base.activity.BaseVMActivity
import navigation.NavigationRequest

/** First-launch guide page. */
class GuideActivity : BaseVMActivity<GuideBinding, GuideViewModel>(R.layout.activity_guide) {

    companion object {
        fun createDefaultLaunchIntent(): NavigationRequest = NavigationRequest(GuideActivity::class.java)
    }

    override fun getBindingVariableId(): Int = 30

    override fun initView() {
        // Hides the base activity's title bar on this page.
        titleBar.visibility = View.GONE
        binding.actionButton.setOnClickListener { viewModel.onActionClick() }
        binding.skipLayout.setOnClickListener { viewModel.onSkipClick() }
    }

    override fun observeViewModel() {
        viewModel.pageIndex.observe(this) { index ->
            val page = viewModel.pages[index]
            binding.pageImage.setImageResource(page.imageRes)
            binding.titleView.setText(page.titleRes)
            binding.messageView.setText(page.descriptionRes)
            // On the last page the button shows the start label, since the next tap finishes the
            // guide instead of advancing.
            binding.actionButton.setText(if (viewModel.isLastPage()) R.string.str_start_reading else R.string.str_guide_next)
        }
    }
}
