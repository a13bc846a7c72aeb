package com.solviria.app.page.feedback

import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ToastUtils
import com.readify.app.cn.R
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.model.Result
import com.solviria.app.di.AppContainer
import kotlinx.coroutines.launch
import navigation.NavigationRequest

/** The user's feedback: a contact email and the question, sent to the server. */
class FeedbackActivity : AppCompatActivity() {

    companion object {
        fun createIntent(): NavigationRequest = NavigationRequest(FeedbackActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        val email = findViewById<EditText>(R.id.feedbackEmail)
        val question = findViewById<EditText>(R.id.feedbackQuestion)
        findViewById<android.view.View>(R.id.feedbackSubmit).setOnClickListener { button ->
            val text = question.text.toString().trim()
            if (text.isEmpty()) {
                question.error = getString(R.string.str_feedback_empty)
                return@setOnClickListener
            }
            button.isEnabled = false
            lifecycleScope.launch {
                val repository = (BaseApp.getInstance().getAppContainer() as AppContainer).userRepository
                val sent = repository.feedbacks(email.text.toString().trim(), text, "") is Result.Success
                ToastUtils.showShort(if (sent) R.string.str_feedback_success else R.string.str_feedback_failed)
                if (sent) finish() else button.isEnabled = true
            }
        }
    }
}
