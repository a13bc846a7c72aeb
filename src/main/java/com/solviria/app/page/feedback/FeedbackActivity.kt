/*
 * Hosts the feedback form, bound to its view model under the feedbackVM variable; the close icon
 * and the blank area around the form both close the page.
 */
package com.solviria.app.page.feedback

import app.ui.binding.FeedbackBinding
import com.readify.app.cn.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.data.model.BR
import navigation.NavigationRequest

/** The user's feedback: a contact email and the question, sent to the server. */
class FeedbackActivity : BaseVMActivity<FeedbackBinding, FeedbackViewModel>(R.layout.activity_feedback) {

    companion object {
        fun createIntent(): NavigationRequest = NavigationRequest(FeedbackActivity::class.java)
    }

    override fun initView() {
        binding.closeIv.setOnClickListener { finish() }
        binding.blankAreaView.setOnClickListener { finish() }
    }

    /**
     * The layout reaches the view model through this variable.
     */
    override fun getBindingVariableId(): Int = BR.feedbackVM

    override fun observeViewModel() {
    }
}
