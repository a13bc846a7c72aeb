/*
 * Builds the profile page's display state by merging the user repository's member, login and guest
 * flows into one ProfileState, and publishes a separate note-count item for the notes entry.
 * Construction starts collectors for those flows, the note count, the app upgrade check and
 * night-mode changes. Each collector writes a fresh copy into profileFlow or the note LiveData,
 * which the page observes. Click handlers read the current state, record analytics, and then
 * navigate, copy to the clipboard, open a browser page or start a share sheet. The firstResume
 * flag keeps the first onResume from repeating the note-count refresh that construction already
 * triggered.
 */
package com.solviria.app.page.profile

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.IntentUtils
import com.readify.app.cn.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.model.Result
import com.solviria.app.data.manager.DomainManager
import com.solviria.app.data.model.domain.GuestUserInfo
import com.solviria.app.data.model.domain.LoginInfo
import com.solviria.app.data.model.domain.UserInfo
import com.solviria.app.data.preference.app.IAppPreference
import com.solviria.app.data.repository.config.IAppConfigRepository
import com.solviria.app.data.repository.note.INoteRepository
import com.solviria.app.data.repository.upgrade.IUpgradeRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.data.usecase.NoteUserCase
import com.solviria.app.extensions.launchSafely
import com.solviria.app.page.about.AboutActivity
import com.solviria.app.page.browser.BrowserActivity
import com.solviria.app.page.config.ConfigActivity
import com.solviria.app.page.feedback.FeedbackActivity
import com.solviria.app.page.login.LoginActivity
import com.solviria.app.page.note.ReadNoteActivity
import com.solviria.app.page.setting.SettingsActivity
import valnetro.ValneTroService
import gj.NoteItemState
import gj.ProfileState
import app.service.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import lh.BookCover
import nf.ProfileEvent
import logging.Logger
import pi.AppLinksConfig
import image.CoverImage.CoverPlaceholder
import image.CoverImage.CoverUrl
import uistate.IntentLauncher
import dialog.TextValue.Res
import dialog.TextValue.Text
import eventbus.EventBus

/**
 * The constructor Context is used to resolve text and nicknames, to copy resolved strings, and to
 * start the share activity.
 */
class ProfileViewModel(
    private val context: Context,
    private val userRepository: IUserRepository,
    private val appLinksConfig: AppLinksConfig,
    private val noteRepository: INoteRepository,
    private val noteUserCase: NoteUserCase,
    private val appUpgradeRepository: IUpgradeRepository,
    private val appPreference: IAppPreference,
    private val appConfigRepository: IAppConfigRepository,
) : BaseViewModel() {

    /**
     * This is the state shown before the combined user flows first emit: an empty avatar URL with
     * placeholder and error drawables, sign-in text and the guest flag set. userId is left to
     * ProfileState's default.
     */
    private val profileFlow = MutableStateFlow(
        ProfileState(
            BookCover(
                CoverUrl(""),
                CoverPlaceholder(R.drawable.core_ic_default_placeholder),
                CoverPlaceholder(R.drawable.core_ic_default_error)
            ),
            Res(R.string.str_sign_in_sign_up),
            isGuest = true,
            isLogin = false,
            isVipUser = false,
            readifyWebVersionUrl = Text(appLinksConfig.webVersionUrl),
            isNeedShowUpgradeTip = false,
            upgradeVersionName = "",
        )
    )

    /**
     * asLiveData collects only while the LiveData has an active observer, so its value is null
     * until then; onClickUserId reads through safe calls for that reason.
     */
    val profileLiveData: LiveData<ProfileState> = profileFlow.asLiveData()

    private val mutableNoteItemLiveData = MutableLiveData<NoteItemState>()

    val noteItemLiveData: LiveData<NoteItemState> = mutableNoteItemLiveData

    /**
     * combine emits only after each of the three repository flows has emitted once, and then again
     * whenever any one of them changes.
     */
    private val profileInfoFlow = combine(
        userRepository.userInfoFlow,
        userRepository.loginInfoFlow,
        userRepository.guestUserInfoFlow
    ) { userInfo, loginInfo, guestUserInfo ->
        ProfileInfo(userInfo, loginInfo, guestUserInfo)
    }

    data class ProfileInfo(
        val userInfo: UserInfo?,
        val loginInfo: LoginInfo,
        val guestUserInfo: GuestUserInfo?,
    )

    /**
     * This is true only between construction and the first onResume.
     */
    private var firstResume = false

    init {
        // loadPageData runs before the flag is set, so the note count is refreshed once here and
        // the first onResume can skip it.
        loadPageData()
        firstResume = true
    }

    private fun initTotalNoteCount() {
        Logger.debug("ProfileViewModel", "initTotalNoteCount")
        refreshTotalNoteCount()
    }


    private fun loadPageData() {
        Logger.debug(logTag, "loadPageData")
        viewModelScope.launch {
            // Every combined emission rebuilds the avatar, name, flags, web URL and userId from
            // the latest profileFlow value, keeping the upgrade fields untouched.
            profileInfoFlow.collect { profileInfo ->
                val userInfo = profileInfo.userInfo
                val loginInfo = profileInfo.loginInfo
                val guestUserInfo = profileInfo.guestUserInfo
                Logger.debug(logTag, "userInfo=$userInfo, loginInfo=$loginInfo, $guestUserInfo")
                // A guest login takes the guest readerId; a member login with userInfo present
                // takes that readerId; anything else gives an empty id, which is still formatted
                // into userId.
                val id = when {
                    loginInfo.isGuestLogin -> guestUserInfo?.readerId.orEmpty()
                    loginInfo.isMemberLogin && userInfo != null -> userInfo.readerId.orEmpty()
                    else -> ""
                }
                val profileState = profileFlow.value
                // The member branch needs both a member login and non-null userInfo. A member
                // login whose userInfo has not yet arrived is shown with the guest avatar and
                // sign-in text.
                profileFlow.value = if (userInfo != null && loginInfo.isMemberLogin) {
                    profileState.copy(
                        avatar = BookCover(
                            CoverUrl(userInfo.avatar),
                            CoverPlaceholder(R.drawable.core_ic_default_placeholder),
                            CoverPlaceholder(R.drawable.core_ic_default_error)
                        ),
                        userName = Text(userInfo.getNicknameOrDefault(context)),
                        isGuest = false,
                        isLogin = loginInfo.isLoggedIn,
                        isVipUser = true,
                        readifyWebVersionUrl = Text(appLinksConfig.webVersionUrl),
                        userId = Res(R.string.str_id_prefix, id)
                    )
                } else {
                    profileState.copy(
                        avatar = BookCover(
                            CoverUrl(""),
                            CoverPlaceholder(R.drawable.core_ic_default_placeholder),
                            CoverPlaceholder(R.drawable.core_ic_default_error)
                        ),
                        userName = Res(R.string.str_sign_in_sign_up),
                        isGuest = true,
                        isLogin = loginInfo.isLoggedIn,
                        isVipUser = true,
                        readifyWebVersionUrl = Text(appLinksConfig.webVersionUrl),
                        userId = Res(R.string.str_id_prefix, id)
                    )
                }
            }
        }

        // This asks the use case to refresh the count; the result arrives through
        // totalNoteCountFlow, collected below.
        initTotalNoteCount()

        viewModelScope.launch {
            // The emitted value is ignored because publishNoteCount re-reads the flow's current
            // value itself.
            noteRepository.totalNoteCountFlow.collect {
                publishNoteCount()
            }
        }

        viewModelScope.launch {
            // Collection of appVersionInfo starts only after checkAppVersion returns.
            appUpgradeRepository.checkAppVersion()
            appUpgradeRepository.appVersionInfo.collect {
                // Each emission is handled in its own coroutine, so the collector does not wait
                // for the preference lookup. The writes to profileFlow land in whatever order
                // those coroutines finish.
                viewModelScope.launch {
                    // For example, when a higher version is available and its name is not yet
                    // stored as shown, the tip is true. When the info is null the tip is false and
                    // upgradeVersionName becomes null.
                    val isNeedShowUpgradeTip = if (it?.hasHigherVersion == true) {
                        val has = appPreference.hasShownAppUpgrade(it.upgradeVersionName)
                        !has
                    } else {
                        false
                    }
                    profileFlow.value = profileFlow.value.copy(
                        isNeedShowUpgradeTip = isNeedShowUpgradeTip,
                        upgradeVersionName = it?.upgradeVersionName
                    )
                }
            }
        }

        viewModelScope.launch {
            // collectLatest cancels a still-running handler when the next night-mode value
            // arrives.
            appConfigRepository.nightModeChange.collectLatest {
                onNightModeChanged()
            }
        }
    }

    /**
     * This is reached only through the click callback that publishNoteCount attaches to
     * NoteItemState.
     */
    private fun onClickNoteItem() {

        AnalyticsUtil.trackClick("rdify_ainvest_readifyProfile_functionList_readingNotesEntry")

        val isLoggedIn = userRepository.getLoginInfo().isLoggedIn
        Logger.debug(logTag, "onClickNoteItem: isLoggedIn=$isLoggedIn")

        if (isLoggedIn) {
            navigate(ReadNoteActivity.createIntent())
            return
        }

        // When no one is logged in, a guest login is attempted with the UUID from the config
        // repository. Success opens the notes page; any other Result sends the user to the login
        // page instead.
        viewModelScope.launch {
            val id = appConfigRepository.getOrGenerateUUID()
            val loginResult = userRepository.guestLogin(id)
            if (loginResult is Result.Success) {
                navigate(ReadNoteActivity.createIntent())
                Logger.debug(logTag, "guest login success select file from system")
            } else {
                navigate(LoginActivity.createConfig())
                Logger.debug(logTag, "guest login failed goto login page select file")
            }
        }

    }

    private fun refreshTotalNoteCount() {
        Logger.debug(logTag, "refreshTotalNoteCount")
        noteUserCase.refreshTotalNoteCount()
    }

    /**
     * A count of 0 gives text "0" with needShowNewFunction false; a count of 3 gives text "3" with
     * it true.
     */
    private fun publishNoteCount() {
        val noteCount = noteRepository.totalNoteCountFlow.value
        val data = noteCount.toString()
        val needShowNewFunction = noteCount > 0
        mutableNoteItemLiveData.value = NoteItemState(
            needShowNewFunction,
            Text(data)
        ) { onClickNoteItem() }
    }

    fun onClickAbout() {
        Logger.info(logTag, "onClickAbout")
        AnalyticsUtil.trackClick("rdify_ainvest_readifyProfile_functionList_about")

        // When the tip is showing, this stores the version as shown, so later emissions for the
        // same version compute false, and clears the tip now. Navigation below does not wait for
        // that coroutine.
        if (profileFlow.value.isNeedShowUpgradeTip) {
            viewModelScope.launch {
                profileFlow.value.upgradeVersionName?.let {
                    appPreference.saveShownAppUpgrade(it, true)
                }
                profileFlow.value = profileFlow.value.copy(
                    isNeedShowUpgradeTip = false
                )
            }

        }

        navigate(AboutActivity.createConfig())
    }

    fun onClickAvatar() {
        Logger.info(logTag, "onClickAvatar")
        // Only a member login opens settings; guest and logged-out users are sent to the login
        // page.
        if (userRepository.getLoginInfo().isMemberLogin) {
            navigate(SettingsActivity.pageInfo)
            EventBus.get(ProfileEvent::class.java).reportSettingsEntry()
        } else {
            navigate(LoginActivity.createConfig())
            EventBus.get(ProfileEvent::class.java).reportLoginEntry()
        }
    }


    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        EventBus.get(ProfileEvent::class.java).reportPageShow()
        AnalyticsUtil.trackPageView("rdify_ainvest_readifyProfile")

        // The first resume follows construction, which has already refreshed the count.
        if (firstResume) {
            firstResume = false
        } else {
            // 再次进入时刷新笔记数量
            refreshTotalNoteCount()
        }
    }

    fun onClickCommunity(context: Context, type: String) {
        // The community type is placed in the query string next to immersive=1 and appended to
        // DomainManager's web base URL. The page opens in BrowserActivity using the caller's
        // Context.
        val url = "${DomainManager.getWebBaseUrl()}/activity/check-in/community?type=$type&immersive=1"
        Logger.info(logTag, "onClickCommunity type = $type, url = $url")
        IntentLauncher.launch(BrowserActivity.createLaunchRequest(url), context)
    }

    fun onClickCopyWebVersion() {
        Logger.info(logTag, "onClickCopyWebVersion")
        AnalyticsUtil.trackClick("rdify_ainvest_readifyProfile_webAppArea_webUrlCopy")
        // The stored TextValue is resolved against the constructor Context before copying.
        ClipboardUtils.copyText(profileFlow.value.readifyWebVersionUrl.resolve(context))
        showToast(R.string.str_copied_suc)
    }

    fun onClickFeedBack() {
        Logger.info(logTag, "onClickFeedBack")
        AnalyticsUtil.trackClick("rdify_ainvest_readifyProfile_functionList_userFeedback")
        navigate(FeedbackActivity.createIntent())
    }

    fun onClickMyBadge(context: Context) {
        // This is the same URL scheme as onClickCommunity but with the badge path and no type
        // parameter.
        val url = "${DomainManager.getWebBaseUrl()}/activity/check-in/badge?immersive=1"
        Logger.info(logTag, "onClickMyBadge url = $url")
        IntentLauncher.launch(BrowserActivity.createLaunchRequest(url), context)
    }

    fun onClickMyVoices(context: Context) {
        Logger.info(logTag, "onClickMyVoices")
        // The service call is wrapped in launchSafely together with the user and config
        // repositories.
        launchSafely(logTag, "onClickMyVoices", userRepository, appConfigRepository) {
            ServiceLocator.get(ValneTroService::class.java).openMyVoices(context)
        }
    }

    fun onClickSettings() {
        Logger.info(logTag, "onClickSettings")
        AnalyticsUtil.trackClick("rdify_ainvest_readifyProfile_functionList_settingsEntry")
        navigate(ConfigActivity.createRoute())
    }

    fun onClickShareApp() {
        val appShareLink = appLinksConfig.appShareLink
        Logger.info(logTag, "onClickShareApp: appShareLink=$appShareLink")
        EventBus.get(ProfileEvent::class.java).reportShareApp()
        AnalyticsUtil.trackClick("rdify_ainvest_readifyProfile_functionList_shareBtn")
        // The share intent is started from the constructor Context rather than from an Activity
        // passed in by the caller.
        context.startActivity(IntentUtils.getShareTextIntent(appShareLink))
    }

    fun onClickUserId() {
        // This reads through profileLiveData rather than profileFlow, so the result is null while
        // the LiveData has no value. Null is then handed to ClipboardUtils.
        val userId = profileLiveData.value?.userId?.resolve(context)
        Logger.info(logTag, "onClickUserId:$userId")
        ClipboardUtils.copyText(userId)
        showToast(R.string.str_copied_suc)
    }

    /** The profile's state holds no colours: the page redraws from the theme itself, so this only logs. */
    private fun onNightModeChanged() = Logger.debug(logTag, "onNightModeChanged")

    companion object

}
