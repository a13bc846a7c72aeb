/*
 * Builds the account settings page state from the user repository's stream of user info. It also
 * handles the page's avatar, nickname, email, logout and delete-account actions. One LiveData
 * holds the state: the collector started in init fills it first, and successful avatar or nickname
 * updates later rebuild it from the current value. Taps the screen must react to are sent through
 * event flows, while the email actions travel inside the state as lambdas that take a Context.
 * Logout and account deletion share one path that navigates home and then runs the repository call
 * with the current activity.
 */
package com.solviria.app.page.setting

import android.content.Context
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.UriUtils
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setValueSafely
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.ActivityRegistry
import com.solviria.app.core.utils.createEventFlow
import com.solviria.app.data.model.enums.EmailBindState
import com.solviria.app.data.repository.tts.ITtsRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.page.home.HomeActivity
import com.readify.app.cn.R
import account.AccountEvent
import java.io.File
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import lh.BookCover
import logging.Logger
import account.AccountRouter
import image.CoverImage
import dialog.DialogButton
import dialog.DialogParams
import dialog.DialogSection
import dialog.TextValue
import state.SettingsState
import eventbus.EventBus

/**
 * Owns the settings page state and its actions; appContext is used only to resolve the default
 * nickname, userRepository supplies and updates user data, and ttsRepository is only stopped on
 * logout or deletion.
 */
class SettingsViewModel(
    private val appContext: Context,
    private val userRepository: IUserRepository,
    private val ttsRepository: ITtsRepository
) : BaseViewModel() {

    /**
     * Single holder of the page state; the user info collector and the avatar and nickname update
     * paths write it, each through setValueSafely.
     */
    private val avatarState = MutableLiveData<SettingsState>()
    val avatarStateLiveData: LiveData<SettingsState> get() = avatarState

    /**
     * One-shot signal that the avatar was tapped; the value sent is always true, so only the
     * emission itself carries meaning.
     */
    private val avatarClickEvents = createEventFlow<Boolean>()
    val avatarClickFlow = avatarClickEvents.asSharedFlow()

    /**
     * Same pattern as the avatar signal, fired by onClickUserName.
     */
    private val userNameClickEvents = createEventFlow<Boolean>()
    val userNameClickFlow = userNameClickEvents.asSharedFlow()

    /**
     * Carries the outcome of a nickname update: true after the repository reports success and the
     * state has been rebuilt, false for any other result.
     */
    private val nicknameResultEvents = createEventFlow<Boolean>()
    val nicknameResultFlow = nicknameResultEvents.asSharedFlow()

    init {
        // Collection starts as soon as the view model is created, so a state can be posted before
        // any view observes it.
        loadPageData()
    }

    /**
     * Collects user info for the view model's whole lifetime; each emission builds a complete new
     * SettingsState that replaces the previous one.
     */
    private fun loadPageData() {
        Logger.d(logTag, "loadPageData")
        viewModelScope.launch {
            // Maps the user info and its email bind state to the page state
            userRepository.userInfoFlow.collect { userInfo ->
                Logger.d(logTag, "userInfo=$userInfo")
                // A null user is shown as signed out: an empty cover URL, the default placeholder
                // and error images, and the not-signed-in label, with every other SettingsState
                // field left at its constructor default.
                val settingsState = if (userInfo == null) {
                    SettingsState(
                        avatar = BookCover(
                            cover = CoverImage.CoverUrl(""),
                            placeholder = CoverImage.CoverPlaceholder(R.drawable.core_ic_default_placeholder),
                            error = CoverImage.CoverPlaceholder(R.drawable.core_ic_default_error)
                        ),
                        nickname = TextValue.Res(R.string.str_not_signed_in),
                    )
                } else {
                    val bindState = userInfo.emailBindState
                    // The bind state is forwarded to the account event bus on every non-null
                    // emission, whether or not it changed since the last one.
                    EventBus.get(AccountEvent::class.java).onEmailBindStateChanged(bindState)
                    val emailTitle: TextValue
                    val emailValueText: TextValue
                    val nicknameEnabled: Boolean
                    val bindEmailEnabled: Boolean
                    val emailChangeEnabled: Boolean
                    val bindEmail: ((Context) -> Unit)?
                    val createEmail: ((Context) -> Unit)?
                    when (bindState) {
                        // UNKNOWN disables every action, nickname editing included, and leaves
                        // both email texts empty.
                        EmailBindState.UNKNOWN -> {
                            emailTitle = TextValue.Text("")
                            emailValueText = TextValue.Text("")
                            nicknameEnabled = false
                            bindEmailEnabled = false
                            emailChangeEnabled = false
                            bindEmail = null
                            createEmail = null
                        }

                        // Only NOT_BIND enables binding; its click opens the bind-email route
                        // first and then reports the click on the event bus.
                        EmailBindState.NOT_BIND -> {
                            emailTitle = TextValue.Res(R.string.str_setting__not_linked)
                            emailValueText = TextValue.Text("")
                            nicknameEnabled = true
                            bindEmailEnabled = true
                            emailChangeEnabled = false
                            bindEmail = {
                                AccountRouter.bindEmail(it)
                                EventBus.get(AccountEvent::class.java).onBindEmailClick()
                            }
                            createEmail = null
                        }

                        // For example, a user in this state with an email on file gets that email
                        // as the title and the create text as the value, and the click opens the
                        // create-password route with the same email.
                        EmailBindState.BOUND_NEED_PASSWORD -> {
                            emailTitle = TextValue.Text(text = userInfo.email)
                            emailValueText = TextValue.Res(R.string.str_setting__create)
                            nicknameEnabled = true
                            bindEmailEnabled = false
                            emailChangeEnabled = true
                            bindEmail = null
                            createEmail = {
                                AccountRouter.createEmailPassword(it, userInfo.email)
                                EventBus.get(AccountEvent::class.java).onCreateEmailPasswordClick()
                            }
                        }

                        // Differs from BOUND_NEED_PASSWORD only in the value text and in routing
                        // to change instead of create; both lambdas go into the same
                        // changeEmailPasswordClick slot.
                        EmailBindState.BOUND -> {
                            emailTitle = TextValue.Text(text = userInfo.email)
                            emailValueText = TextValue.Res(R.string.str_setting__change)
                            nicknameEnabled = true
                            bindEmailEnabled = false
                            emailChangeEnabled = true
                            bindEmail = null
                            createEmail = {
                                AccountRouter.changeEmailPassword(it, userInfo.email)
                                EventBus.get(AccountEvent::class.java).onChangeEmailPasswordClick()
                            }
                        }
                    }
                    SettingsState(
                        avatar = BookCover(
                            cover = CoverImage.CoverUrl(userInfo.avatar),
                            placeholder = CoverImage.CoverPlaceholder(R.drawable.core_ic_default_placeholder),
                            error = CoverImage.CoverPlaceholder(R.drawable.core_ic_default_error)
                        ),
                        nickname = TextValue.Text(userInfo.getNicknameOrDefault(appContext)),
                        nicknameEnabled = nicknameEnabled,
                        emailTitle = emailTitle,
                        bindEmailEnabled = bindEmailEnabled,
                        emailChangeEnabled = emailChangeEnabled,
                        emailValue = emailValueText,
                        bindEmailClick = bindEmail,
                        changeEmailPasswordClick = createEmail
                    )
                }
                // Runs once per collected emission, for signed-in and signed-out users alike.
                avatarState.setValueSafely(settingsState)
            }
        }
    }

    /**
     * Tracks a page view on every resume, not only the first.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        AnalyticsUtil.trackPageView("rdify_ainvest_accountSetting")
    }

    fun onClickAvatar() {
        Logger.d(logTag, "onClickAvatar")
        // Emitting happens inside a coroutine because emit suspends; whether a tap is buffered or
        // dropped depends on how createEventFlow configures the flow.
        viewModelScope.launch {
            avatarClickEvents.emit(true)
        }
    }

    fun onClickUserName() {
        Logger.d(logTag, "onClickUserName")
        viewModelScope.launch {
            userNameClickEvents.emit(true)
        }
    }

    /**
     * Resolves the picked Uri to a File; a null result or a missing file is only logged, and the
     * user sees no message.
     */
    fun onPickUserAvatar(uri: Uri) {
        Logger.i(logTag, "onPickUserAvatar: uri=$uri")
        val avatarFile: File? = UriUtils.uri2File(uri)
        if (avatarFile == null || !avatarFile.exists()) {
            Logger.w(logTag, "onPickUserAvatar: avatarFile not exists")
            return
        }
        handleUpdateAvatar(avatarFile)
    }

    /**
     * On a successful upload the cover switches at once to the local file path rather than waiting
     * for a URL from the server.
     */
    private fun handleUpdateAvatar(avatarFile: File) {
        viewModelScope.launch {
            val updateResult = userRepository.updateUserAvatar(avatarFile)
            if (updateResult is Result.Success) {
                userRepository.refreshCurrentUserInfo()
                // The other fields are read from the current value with !!, so this step assumes
                // loadPageData has already posted a state.
                avatarState.setValueSafely(
                    SettingsState(
                        avatar = BookCover(cover = CoverImage.CoverUrl(path = avatarFile.absolutePath)),
                        nickname = avatarState.value!!.nickname,
                        nicknameEnabled = avatarState.value!!.nicknameEnabled,
                        emailTitle = avatarState.value!!.emailTitle,
                        bindEmailEnabled = avatarState.value!!.bindEmailEnabled,
                        emailChangeEnabled = avatarState.value!!.emailChangeEnabled,
                        emailValue = avatarState.value!!.emailValue
                    )
                )
            } else {
                // Every non-success result gives the same generic toast.
                showToast(R.string.str_something_went_wrong_please_try_again_later)
            }
        }
    }

    /**
     * On success the nickname becomes the raw input text, and every other field, including both
     * email click lambdas, is copied from the current state.
     */
    fun handleEditUserName(nickname: String) {
        viewModelScope.launch {
            val result = userRepository.updateUserName(nickname)
            if (result is Result.Success) {
                userRepository.refreshCurrentUserInfo()
                avatarState.setValueSafely(
                    SettingsState(
                        avatar = avatarState.value!!.avatar,
                        nickname = TextValue.Text(nickname),
                        nicknameEnabled = avatarState.value!!.nicknameEnabled,
                        emailTitle = avatarState.value!!.emailTitle,
                        bindEmailEnabled = avatarState.value!!.bindEmailEnabled,
                        emailChangeEnabled = avatarState.value!!.emailChangeEnabled,
                        emailValue = avatarState.value!!.emailValue,
                        bindEmailClick = avatarState.value!!.bindEmailClick,
                        changeEmailPasswordClick = avatarState.value!!.changeEmailPasswordClick
                    )
                )
                // Sent after the new state is posted, so an observer reacting to true already
                // finds the new nickname in place.
                nicknameResultEvents.emit(true)
            } else {
                nicknameResultEvents.emit(false)
            }
        }
    }

    fun onClickCancelAccount() {
        Logger.i(logTag, "onClickCancelAccount")
        EventBus.get(AccountEvent::class.java).onDeactivateAccountClick()
        AnalyticsUtil.trackClick("rdify_ainvest_accountSetting_settingArea_deactivateAccountBtn")
        // Cancelling only records an analytics click and never reaches handleDeleteAccount.
        showDialog(
            dialogParams = DialogParams(
                title = DialogSection.title().copy(text = TextValue.Res(R.string.str_delete_account)),
                body = DialogSection.body().copy(text = TextValue.Res(R.string.str_confirm_account_deletion)),
                primaryButton = DialogButton.destructive().copy(text = TextValue.Res(R.string.str_delete)) {
                    // Account deletion can start only from this destructive confirm button.
                    handleDeleteAccount()
                },
                secondaryButton = DialogButton.neutral().copy(text = TextValue.Res(R.string.str_cancel)) {
                    AnalyticsUtil.trackClick("rdify_ainvest_accountSetting_deleteConfirmDialog_cancelDeleteBtn")
                },
            )
        )
        // Sent right after showDialog is called.
        EventBus.get(AccountEvent::class.java).onDeleteConfirmDialogShow()
    }

    private fun handleDeleteAccount() {
        Logger.i(logTag, "handleDeleteAccount")
        EventBus.get(AccountEvent::class.java).onConfirmDeleteAccountClick()
        AnalyticsUtil.trackClick("rdify_ainvest_accountSetting_deleteConfirmDialog_confirmDeleteBtn")
        handleLogoutOrDeleteAccount { activity ->
            userRepository.deleteAccount(activity)
        }
        // Speech is stopped straight after the coroutine is launched, without waiting for the
        // logout or deletion inside it to finish.
        ttsRepository.stop()
    }

    fun onClickLogout() {
        Logger.i(logTag, "onClickLogout")
        EventBus.get(AccountEvent::class.java).onLogoutClick()
        AnalyticsUtil.trackClick("rdify_ainvest_accountSetting_settingArea_logoutBtn")
        handleLogoutOrDeleteAccount { activity ->
            userRepository.logout(activity)
        }
        // Same ordering as in handleDeleteAccount: the stop is not tied to the outcome of the
        // logout call.
        ttsRepository.stop()
    }

    /**
     * Navigates to the home page and runs the block with the current activity
     * @param block The action to execute if the current activity is an AppCompatActivity
     */
    private fun handleLogoutOrDeleteAccount(block: suspend (AppCompatActivity) -> Unit) {
        viewModelScope.launch {
            val activity = ActivityRegistry.currentActivity()
            // If there is no current activity, or it is not an AppCompatActivity, nothing happens
            // here: no navigation and no repository call, although the callers have already sent
            // their events and stop speech anyway.
            if (activity is AppCompatActivity) {
                navigate(HomeActivity.createDefaultLaunchIntent())
                // The block gets the activity captured before navigation was requested, so the
                // repository works with the settings-side activity, not the home page.
                block(activity)
            }
        }
    }
}
