/*
 * Runs a login page: typed email is debounced into emailValue, which derives form state, and
 * continuing sends that email to the user repository, which classifies it and routes to register,
 * OAuth or password login. Google sign-in goes through the repository, reports its outcome to the
 * shared LoginStateStore and to analytics, and calls finishLogin on success. WeChat login is
 * handed to its SDK manager. The privacy flag in uiState turns true only when the user agrees in
 * the agreement dialog, which then runs the caller's callback. Each network path shows loading
 * first and hides it in a finally block.
 */
package com.solviria.app.page.login

import account.AccountRouter
import android.content.Context
import android.text.SpannableString
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import pi.AppLinksConfig
import com.readify.app.cn.R
import com.solviria.app.cbas.login.LoginStatus
import com.solviria.app.cbas.login.LoginType
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.unwrap
import com.solviria.app.core.utils.EmailValidator
import com.solviria.app.data.manager.wx.WxSdkManager
import com.solviria.app.data.model.enums.EmailState
import com.solviria.app.data.repository.user.IUserRepository
import dialog.DialogButton
import dialog.DialogParams
import dialog.DialogSection
import dialog.TextValue
import eventbus.EventBus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import logging.Logger
import loginform.LoginFormState
import loginstate.LoginStateStore

class LoginViewModel(
    private val userRepository: IUserRepository,
    private val wxSdkManager: WxSdkManager,
    private val appLinksConfig: AppLinksConfig,
    ) : BaseViewModel() {

    /**
     * Starts unchecked; only acceptPrivacy changes it, and nothing here sets it back to false.
     */
    private val uiState = MutableStateFlow(LoginUiState(isPrivacyChecked = false))

    val uiStateFlow: StateFlow<LoginUiState> = uiState.asStateFlow()

    val userAgreementUrl: String
                    get() = appLinksConfig.userAgreementUrl

    val protPrivicyUrl: String
                    get() = appLinksConfig.privacyPolicyUrl

    /**
     * Receives only trimmed text from onEmailTextChanged, once the 300 ms debounce has passed; it
     * stays empty until then.
     */
    private val emailValue = MutableStateFlow("")

    // Form state derived from the current email input
    val formStateFlow: StateFlow<LoginFormState> = emailValue
        .map { text ->
            val isEmpty = text.isEmpty()
            val isEmailValid = EmailValidator.isValid(text)
            // Button visibility depends only on non-emptiness, so "ab" shows the button while
            // isFormValid follows EmailValidator; with eager sharing this state is computed even
            // before the page collects it.
            LoginFormState(
                errorMessage = TextValue.Text(text),
                isFormValid = isEmailValid,
                buttonVisibility = !isEmpty
            )
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = LoginFormState())

    /**
     * Keeps the pending debounce coroutine so the next keystroke can cancel it.
     */
    private var emailAreaJob: Job? = null

    /**
     * Checks the entered email and routes to sign-up, third-party or password login.
     */
    fun onClickContinueEmailLogin(context: Context) {
        Logger.debug(logTag, "onClickContinueEmailLogin")
        // Reads the debounced value, so text typed within the last 300 ms is not yet seen here;
        // empty input returns before any loading is shown.
        val email = this.emailValue.value
        if(email.isEmpty()) {
            Logger.warn(logTag, "onClickContinueEmailLogin: emailValue is empty")
            return
        }
        viewModelScope.launch {
            showLoading()
            try {
                // A null unwrapped result is thrown so it follows the same catch path as a network
                // failure: logged, error toast, loading hidden.
                val checkResult = unwrap(userRepository.checkEmail(email)) ?: throw NullPointerException("CheckEmailResult is null")
                val emailState = checkResult.emailState
                Logger.debug(logTag, "onClickContinueEmailLogin: result=$checkResult")
                val stateStore = EventBus.get(LoginStateStore::class.java)
                // The store learns the email state before routing, whichever screen is opened.
                stateStore.onEmailChecked(emailState)
                when(emailState) {
                    EmailState.NEW_USER -> { AccountRouter.openRegister(context, email) }
                    // A missing platform description is passed on as an empty string.
                    EmailState.OAUTH_USER -> { AccountRouter.openOAuthLogin(context, email, checkResult.platformTypeDesc ?: "")}
                    EmailState.REGISTERED_USER -> { AccountRouter.openPasswordLogin(context, email)}
                }
            } catch (e: Exception) {
                Logger.error(logTag, "onClickContinueEmailLogin: e=", e)
                showToast(R.string.str_network_error)
            } finally {
                hideLoading()
            }
        }
    }

    /**
     * Only finally is used here, so an exception from googleLogin still hides loading but is not
     * caught; the click is reported to the store synchronously before the coroutine starts.
     */
    fun onClickGoogleLogin(activity: AppCompatActivity) {
        EventBus.get(LoginStateStore::class.java).onGoogleLoginClick()
        Logger.info(logTag, "onClickGoogleLogin")
        viewModelScope.launch {
            showLoading()
            try {
                val result = userRepository.googleLogin(activity)
                Logger.debug(logTag, "onClickGoogleLogin: result=${result}")
                // Any result other than Success is treated as a failed Google login.
                if (result is Result.Success) {
                    finishLogin()
                    val stateStore = EventBus.get(LoginStateStore::class.java)
                    stateStore.onGoogleLoginResult(true)
                    AnalyticsUtil.logEvent(eventName = "rdify_ainvest_loginPage_login_thirdPartyLogin",
                    params = mapOf(
                        "type" to LoginType.GOOGLE.value,
                        "loginStatus" to LoginStatus.SUCCESS.value,
                    ))
                } else {
                    showToast(msg = R.string.str_google_log_in_failed)
                    EventBus.get(LoginStateStore::class.java).onGoogleLoginResult(false)
                    AnalyticsUtil.logEvent(eventName = "rdify_ainvest_loginPage_login_thirdPartyLogin",
                        params = mapOf("type" to LoginType.GOOGLE.value,
                        "loginStatus" to LoginStatus.FAILED.value,
                        ))
                }
            } finally {
                hideLoading()
            }
        }
    }

    fun onEmailTextChanged(s: CharSequence) {
        // Typing "a" then "ab" within 300 ms cancels the first job during its delay, so only "ab"
        // is published.
        emailAreaJob?.cancel()
        emailAreaJob = viewModelScope.launch {
            // Debounce typing before publishing the trimmed email
            delay(300)
            val newText = s.toString().trim()
            Logger.debug(logTag, "onEmailTextChanged: emailLength=${newText.length}")
            emailValue.update {newText}
        }
    }

    fun showAgreementDialog(
        dialogContent: SpannableString,
        onAgreementConfirmed: () -> Unit,
    ) {
        val dialog = DialogParams(
            titleSection = DialogSection.title().copy(text = TextValue.Res(R.string.str_user_agreement_title)),
            descriptionSection = DialogSection.content().copy(text = TextValue.Text(dialogContent)),
            confirmButton = DialogButton.confirm().copy(text = TextValue.Res(R.string.str_agree),
                    onClick = {
                        acceptPrivacy(  onAgreementConfirmed)

                    }
            ),
            cancelButton = DialogButton.cancel().copy(text = TextValue.Res(R.string.str_refuse),
            ),
            )
        showDialog(dialog)
    }

    /**
     * The flag is set before the callback runs, so the callback already sees isPrivacyChecked true
     * in uiStateFlow.
     */
    private fun acceptPrivacy(  onConfirmed: () -> Unit) {
        uiState.value = uiState.value.copy(isPrivacyChecked = true)
        onConfirmed()
    }

    fun onClickWechatLogin() {
        Logger.info(logTag, "wechatLogin")
        wxSdkManager.login()
    }

    /**
     * Each resume, not only the first, notifies the store and logs a page view.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        EventBus.get(LoginStateStore::class.java).onPageResume()
        AnalyticsUtil.logPageView("rdify_ainvest_loginPage")
    }

    /** Signed in: the login page closes. */
    private fun finishLogin() = finish()
}
