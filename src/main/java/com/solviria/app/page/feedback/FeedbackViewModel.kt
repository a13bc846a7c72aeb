/*
 * Holds the feedback form's state: the question as LiveData, the email as a plain field, and a
 * sending flag. The question and the flag together decide whether submit is enabled. Text-change
 * callbacks update the fields, and submit trims both and sends them through the user repository on
 * the view model scope. It then toasts the outcome and either closes the page or re-enables the
 * button.
 */
package com.solviria.app.page.feedback

import android.text.Editable
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.readify.app.cn.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.data.repository.user.IUserRepository
import kotlinx.coroutines.launch

/** The feedback form: the question and a contact email, sent to the users' feedback API. */
class FeedbackViewModel(private val userRepository: IUserRepository) : BaseViewModel() {

    val title: LiveData<String> = MutableLiveData(getAppContext().getString(R.string.str_feedback_title))

    private val feedback = MutableLiveData("")
    private val sending = MutableLiveData(false)
    private var email = ""

    /** The submit button: on while there is a question and nothing is being sent. */
    val enabled = MediatorLiveData<Boolean>().apply {
        // Recomputed whenever either source changes; a question of only spaces keeps the button
        // off even while nothing is sending.
        val update = { value = !feedback.value.isNullOrBlank() && sending.value != true }
        addSource(feedback) { update() }
        addSource(sending) { update() }
    }

    fun onFeedbackChanged(text: Editable?) {
        feedback.value = text?.toString().orEmpty()
    }

    fun onEmailChanged(text: Editable?) {
        email = text?.toString().orEmpty()
    }

    fun onSubmitClick() {
        val question = feedback.value.orEmpty().trim()
        // Set before launching, so the button turns off at once while the request runs.
        sending.value = true
        viewModelScope.launch {
            // Only a Result.Success counts as sent; any other result shows the failure toast.
            val sent = userRepository.feedbacks(email.trim(), question, "") is Result.Success
            showToast(if (sent) R.string.str_feedback_success else R.string.str_feedback_failed)
            // On failure the flag is cleared so the user can send the same text again.
            if (sent) finish() else sending.value = false
        }
    }
}
