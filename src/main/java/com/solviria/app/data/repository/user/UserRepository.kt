/*
 * Keeps the app's current login state (login info, member profile and guest profile) in memory as
 * state flows, saves it to local preferences, and passes the active token to the request header
 * interceptor. At startup, loadLoginAndUserData reads the saved prefs, emits them, launches a
 * background profile refresh and then releases awaitLoginDataLoaded. For a member login, Google or
 * WeChat supplies a platform token. login exchanges it, and checkAndHandleLoginInfo sets the
 * member header, fetches the profile and commits it through handleLoginSuccess. A guest login
 * reuses a saved guest token or signs a new request, then commits through handleGuestLoginSuccess,
 * which drops the result if a member login is current. The login, profile and guest flows are
 * written only through the update helpers, and token refresh and logout write back through the
 * same helpers.
 */
package com.solviria.app.data.repository.user

import androidx.appcompat.app.AppCompatActivity
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.mapAsFailureStateWith
import com.solviria.app.core.model.mapSuccess
import com.solviria.app.core.utils.NameJoiner
import com.solviria.app.data.datasource.local.user.UserLocalDataSource
import com.solviria.app.data.datasource.remote.readingstat.api.ReadingStatApiDataSource
import com.solviria.app.data.datasource.remote.user.api.UserApiDataSource
import com.solviria.app.data.model.domain.GuestUserInfo
import com.solviria.app.data.model.domain.LoginInfo
import com.solviria.app.data.model.domain.UserInfo
import com.solviria.app.data.model.domain.user.CheckEmailResult
import com.solviria.app.data.model.dto.response.RefreshTokenResponseDTO
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.model.enums.PlatformType
import com.solviria.app.data.model.enums.toLoginType
import com.solviria.app.data.model.mapper.toDomain
import com.solviria.app.data.model.mapper.toGuestUserInfo
import com.solviria.app.data.model.mapper.toGuestUserInfoPref
import com.solviria.app.data.model.mapper.toLoginInfo
import com.solviria.app.data.model.mapper.toLoginInfoPref
import com.solviria.app.data.model.mapper.toUserInfo
import com.solviria.app.data.model.mapper.toUserInfoPref
import com.solviria.app.data.preference.readingstat.IReadingStatMetaPreference
import com.solviria.mid.commonbiz.elk.event.biz.LoginMethod
import com.solviria.mid.commonbiz.elk.event.biz.LoginStage
import errorinfo.toErrorInfo
import event.LoginEvent
import eventbus.EventBus
import googleauth.GoogleAuthDataSource
import guestauth.GuestAuthDataSourceImpl
import interceptor.HeaderInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import logging.Logger
import loginstate.LoginStateStore
import app.service.ServiceLocator
import java.io.File

/**
 * Single facade for user.
 */
class UserRepository(
    private val applicationScope: CoroutineScope,
    private val googleAuthDataSource: GoogleAuthDataSource,
    private val userApiDataSource: UserApiDataSource,
    private val readingStatApiDataSource: ReadingStatApiDataSource,
    private val headerInterceptor: HeaderInterceptor,
    private val userLocalDataSource: UserLocalDataSource,
    private val readingStatMetaPreference: () -> IReadingStatMetaPreference,
    private val guestAuthDataSourceImpl: GuestAuthDataSourceImpl,
    private val currentTimeMillisProvider: () -> Long = { System.currentTimeMillis() }
):IUserRepository{

    // Guard for refreshUserInfo(onComplete). It is set to true before the fetch and cleared on
    // each exit, so a call made while a refresh is running invokes onComplete at once and fetches
    // nothing. Both flags are plain fields that are read and written inside applicationScope
    // coroutines.
    private var refreshingUserInfo = false
    // Same guard for refreshGuestUserInfo(onComplete), separate from the member flag, so a member
    // refresh and a guest refresh can overlap.
    private var refreshingGuestUserInfo = false

    /**
     * [State Flow] Represents the user's login information.
     */
    private val _loginInfoFlow = MutableStateFlow(LoginInfo())
    // Read-only view. Every write goes through updateLoginInfoFlow, so the request headers follow
    // each emitted login.
    override val loginInfoFlow = _loginInfoFlow.asStateFlow()

    // Derived by a coroutine started eagerly in applicationScope, with UNDEFINED as its first
    // value. Right after a write to _loginInfoFlow it can still show the previous type.
    // logoutOrDeleteAccount and refreshToken read this flow, not the source.
    override val loginTypeFlow: StateFlow<LoginType> = loginInfoFlow.map { it.loginType }
        .stateIn(applicationScope, SharingStarted.Eagerly, LoginType.UNDEFINED)

    /**
     * [State Flow] Represents the user's information.
     */
    private val _userInfoFlow = MutableStateFlow<UserInfo?>(null)
    // Null until loadLoginAndUserData or a login sets it. A guest login sets a UserInfo of four
    // empty strings instead of null.
    override val userInfoFlow = _userInfoFlow.asStateFlow()

    /**
     * [State Flow] Represents the guest user's information.
     */
    private val _guestUserInfoFlow = MutableStateFlow<GuestUserInfo?>(null)
    // Set to null by handleLoginSuccess. It is filled by a guest login, a guest refresh or the
    // saved guest profile.
    override val guestUserInfoFlow = _guestUserInfoFlow.asStateFlow()

    /**
     * [State Flow] Represents the user's login data load status.
     */
    private val _loginDataLoadedFlow = MutableStateFlow<Boolean>(false)

    // region ======================== private/internal fun ========================

    /**
     * Handles a successful guest login, unless a member is already logged in:
     * 1. Update memory login/user info
     * 2. Emit guest user info
     * 3. Persist guest login info, guest user info and login info to pref
     */
    private suspend fun handleGuestLoginSuccess(loginInfo: LoginInfo, guestUserInfo: GuestUserInfo) {
        Logger.i(TAG, "handleGuestLoginSuccess")

        // The check uses the in-memory login type. A guest result that arrives after a member
        // login has been committed is dropped, and nothing in memory or storage changes.
        val currentLoginType = _loginInfoFlow.value.loginType
        if (LoginType.isMemberLogin(currentLoginType)) {
            Logger.w(
                TAG,
                "handleGuestLoginSuccess: ignore guest login result, currentLoginType=${currentLoginType}"
            )
            return
        }

        // For a guest login, updateLoginInfoFlow sets the guest token header as well.
        updateLoginInfoFlow(loginInfo)
        // The member profile is blanked with empty strings rather than null, so userInfoFlow
        // collectors see a non-null value during guest sessions.
        updateUserInfoFlow(UserInfo("", "", "", ""))
        updateGuestInfoFlow(guestUserInfo)
        val loginInfoPref=loginInfo.toLoginInfoPref()
        val guestUserInfoPref = guestUserInfo.toGuestUserInfoPref()
        // The same pref is written twice. It is saved as the guest login, which guestLogin reuses
        // next time, and below as the current login, which loadLoginAndUserData reads at the next
        // start.
        userLocalDataSource.saveGuestLoginInfo(loginInfoPref)
        userLocalDataSource.saveGuestUserInfo(guestUserInfoPref)
        userLocalDataSource.saveLoginInfo(loginInfoPref)
    }

    private suspend fun handleLoginSuccess(loginInfo: LoginInfo, userInfo: UserInfo) {
        Logger.i(TAG, "handleLoginSuccess")

        updateLoginInfoFlow(loginInfo)
        updateUserInfoFlow(userInfo)
        // A member commit clears the in-memory guest profile. The saved guest login and saved
        // guest profile are left in place.
        updateGuestInfoFlow(null)
        val loginInfoPref=loginInfo.toLoginInfoPref()
        val userInfoPref = userInfo.toUserInfoPref()
        // A null guest refresh token is stored as "". For example, a member login without a guest
        // token overwrites any earlier saved guest refresh token with "".
        val guestRefreshToken = if (loginInfo.guestRefreshToken != null) loginInfo.guestRefreshToken else ""
        userLocalDataSource.saveGuestRefreshToken(guestRefreshToken)
        userLocalDataSource.saveUserInfo(userInfoPref)
        userLocalDataSource.saveLoginInfo(loginInfoPref)
    }

    /**
     * Logs in with a platform token, then loads and stores the user info.
     *
     * @param platformToken login code or id token issued by the platform
     * @param codeType platform type: [PlatformType]
     */
    private suspend fun login(
        codeType: PlatformType,
        platformToken: String
    ): Result<UserInfo> {
        Logger.d(TAG, "login")
        val loginResult = userApiDataSource.loginWithPlatform(codeType.code, platformToken)
        if (loginResult !is Result.Success) {
            // Any non-success is rewrapped around an empty UserInfo placeholder to keep the
            // Result<UserInfo> type. Nothing is stored.
            return loginResult.mapAsFailureStateWith(UserInfo("", "", "", ""))
        }
        // The login type comes from the platform passed in, not from the response. For example,
        // PlatformType.WECHAT becomes its matching LoginType through toLoginType.
        val loginInfo = loginResult.data.toLoginInfo(codeType.toLoginType())
        return checkAndHandleLoginInfo(loginInfo)
    }

    // Fire-and-forget: the caller returns as soon as the coroutine is launched, before any cleanup
    // runs. Inside, the order is: start the Google session clear when needed, start the API
    // request, wait 200 ms, then wipe tokens and login info from storage and reset userInfo and
    // loginInfo in memory.
    private fun logoutOrDeleteAccount(
        activity: AppCompatActivity,
        apiRequestBlock: suspend () -> Result<*>
    ) {
        applicationScope.launch {
            Logger.d(TAG, "logoutOrDeleteAccount")

            // 编排清理动作的执行顺序
            if(loginTypeFlow.value == LoginType.GOOGLE){ // 如果用户是Google登录，则需要清理Google会话
                // Launched as a separate child and not awaited, so a slow session clear never
                // holds back the local wipe.
                applicationScope.launch { googleAuthDataSource.clearSession(activity) }
            }
            // 调用api (注销账号/退出登录)
            applicationScope.launch { apiRequestBlock() }

            // 等待200毫秒
            delay(200)

            // 清除本地数据
            userLocalDataSource.clearUserTokens()
            // The API request launched above is not awaited, so this wipe runs after the 200 ms
            // delay whatever the request's outcome or duration.
            userLocalDataSource.clearLoginInfo()
            updateUserInfoFlow(null)
            // The reset goes through updateLoginInfoFlow, which changes a header only if the
            // default LoginInfo counts as a member or guest login.
            updateLoginInfoFlow(LoginInfo())

            Logger.i(TAG, "logoutOrDeleteAccount clear data success")
        }
    }

    private fun updateGuestInfoFlow(guestUserInfo: GuestUserInfo?) {
        Logger.i(TAG, "updateGuestInfoFlow : guestUserInfo=${guestUserInfo}")
        _guestUserInfoFlow.value = guestUserInfo
    }
    // Sets only the guest token header; the member token header keeps its value.
    private fun updateHeadersGuestUserToken(token: String) {
        Logger.i(TAG, "updateGuestHeaders: token blank=${token.isBlank()}")
        headerInterceptor.setGuestUserToken(token)
    }
    // Called directly by checkAndHandleLoginInfo before its profile request, ahead of any flow
    // update, so that request carries the new token.
    private fun updateHeadersUserToken(token: String) {
        Logger.i(TAG, "updateHeaders: token blank=${token.isBlank()}")
        headerInterceptor.setUserToken(token)
    }

    // endregion

    // region ======================== common ========================

    /**
     * Updates the login info flow and also updates necessary headers in [HeaderInterceptor].
     * If the [loginInfo] is a guest login, the guest user token header is updated instead of the user token header.
     */
    private fun updateLoginInfoFlow(loginInfo: LoginInfo) {
        Logger.i(TAG, "updateLoginInfoFlow : loginInfo=$loginInfo")
        _loginInfoFlow.value = loginInfo
        // A login that is neither member nor guest still updates the flow but leaves both headers
        // unchanged.
        if (loginInfo.isMemberLogin()) {
            updateHeadersUserToken(loginInfo.userToken)
        } else if (loginInfo.isGuestLogin()) {
            updateHeadersGuestUserToken(loginInfo.userToken)
        }
    }

    private fun updateUserInfoFlow(userInfo: UserInfo?) {
        Logger.i(TAG, "updateUserInfoFlow : userInfo=$userInfo")
        _userInfoFlow.value = userInfo
    }

    // endregion


     override fun getLoginInfo() = _loginInfoFlow.value


    override fun getUserInfo() =
        _userInfoFlow.value


    override fun getGuestUserInfo() = _guestUserInfoFlow.value

    override fun getNameWithUserIdPrefix(name: String): String {
        // An empty user ID falls back to the fixed "unknown_user_id", so NameJoiner.joinName
        // always gets a non-empty ID.
        val userId = getLoginInfo().userId.ifEmpty {
             "unknown_user_id"}
        val nameWithUserIdPrefix =NameJoiner.joinName(name,userId)
        Logger.i(TAG, "getNameWithUserIdPrefix nameWithUserIdPrefix:$nameWithUserIdPrefix")
        return nameWithUserIdPrefix
    }

    // Reads from storage, not memory, so during a member session it still returns the last saved
    // guest login.
    override suspend fun getGuestLoginInfo(): LoginInfo {
        val loginInfoPref = userLocalDataSource.getGuestLoginInfo()
        return loginInfoPref.toLoginInfo()
    }

     // The limit comes from the profile that matches the current login: realMaxCloneVoice for a
     // member, maxCloneVoice for a guest. It falls back to 3 when not logged in or when the
     // profile or field is null. For example, a guest login whose guest profile is not loaded yet
     // returns 3.
     override fun getMaxCloneVoice(): Int {
        val loginInfo=loginInfoFlow.value
         val maxCloneVoice = if(loginInfo.isMemberLogin()){
             getUserInfo()?.realMaxCloneVoice
         }else if(loginInfo.isGuestLogin()){
             getGuestUserInfo()?.maxCloneVoice
         }else{
             null
         }
         val finalMaxCloneVoice = maxCloneVoice ?: 3
         Logger.i(TAG, "getMaxCloneVoice: finalMaxCloneVoice=$finalMaxCloneVoice")
         return finalMaxCloneVoice
    }
    // region ======================== loadLoginAndUserData ========================

    companion object {
        private const val TAG= "UserRepository"
    }

    /**
     * Queries and emits user info, login info and guest user info from local pref.
     * @return user info and login info, or [Result.Error] on exception
     */
    override suspend fun loadLoginAndUserData(): Result<Pair<UserInfo?, LoginInfo>> {
        Logger.d(TAG, "loadLoginAndUserData")
        try {
            // The three pref reads run concurrently inside one coroutineScope. An exception in any
            // of them cancels the others and reaches the catch below as Result.Error.
            val (userInfo, loginInfo, guestUserInfo) = coroutineScope {
                val userInfoDeferred = async { userLocalDataSource.loadUserInfoPref() }
                val guestUserInfoDeferred = async { userLocalDataSource.loadGuestUserInfoPref() }
                val loginInfoPrefDeferred = async { userLocalDataSource.loadLoginInfoPref() }

                // 按需 await，没磁盘加载慢
                val userInfo = userInfoDeferred.await()?.toUserInfo()
                // The reads are awaited in a fixed order but already run in parallel, so the total
                // wait is about that of the slowest read.
                val loginInfo = loginInfoPrefDeferred.await().toLoginInfo()
                val guestUserInfo = guestUserInfoDeferred.await()?.toGuestUserInfo()
                // 更新内存
                updateUserInfoFlow(userInfo)
                // The stored token reaches the headers here, before the background refresh below
                // sends its request.
                updateLoginInfoFlow(loginInfo)
                // After these emits, refreshCurrentUserInfo launches a refresh of whichever
                // profile matches the loaded login type and does not wait for it.
                updateGuestInfoFlow(guestUserInfo)
                //刷新用户信息
                refreshCurrentUserInfo()
                Triple(userInfo, loginInfo, guestUserInfo)
            }
            // Guest info is loaded and emitted but left out of the returned pair.
            return Result.Success(Pair(userInfo, loginInfo))
        } catch (e: Exception) {
            return Result.Error(e)
        } finally {
            // Set in finally, so callers of awaitLoginDataLoaded are released even when loading
            // failed.
            _loginDataLoadedFlow.value = true
        }
    }

    // Returns at once if loading has already finished; otherwise it suspends until the finally
    // block of loadLoginAndUserData runs. Nothing else sets the flag.
    override suspend fun awaitLoginDataLoaded() {
        // 挂起并等待 loginDataLoadedFlow 发射 true
        _loginDataLoadedFlow.first { it }
    }

    // endregion

    // region ======================== checkAndHandleLoginInfo ========================

    /**
     * 检查并处理登录信息，并刷新用户信息
     * @param loginInfo 登录信息
     * @return 用户信息结果，登录信息无效时返回失败
     */
    override suspend fun checkAndHandleLoginInfo(loginInfo: LoginInfo) :Result<UserInfo>{
        Logger.i(TAG, "checkAndHandleLoginInfo: loginInfo=$loginInfo")
        // An invalid login returns Failed(-1) before any header, statistic or profile request.
        if (!loginInfo.isValid()) {
            return Result.Failed(-1, "loginInfo is invalid")
        }
        // 更新token
        updateHeadersUserToken(loginInfo.userToken)

        //调用接口setStatisticFunTime
        if (readingStatMetaPreference.invoke().getGuestUseStatisticFunTime() == null) {
            // Sent only when no statistic time has been saved yet. The result is only logged and
            // never stops the login.
            val result = readingStatApiDataSource.setGuestUseStatisticFunTime()
            Logger.i(TAG, "checkAndHandleLoginInfo setUseStatisticFunTime: result=$result")
        }

        //更新profile
        val userInfoResult = userApiDataSource.fetchUserInfo().mapSuccess { it.toUserInfo() }
        // Only a successful profile fetch commits the login to memory and storage. On failure the
        // member header set above keeps the new token, while flows and prefs keep their old
        // values.
        if (userInfoResult is Result.Success) {
            handleLoginSuccess(loginInfo, userInfoResult.data)
        }
        // A null newUser counts as false. The reset runs whether or not the profile fetch
        // succeeded.
        if (loginInfo.newUser == true) {
            ServiceLocator.get(LoginStateStore::class.java).reset()
        }
        return userInfoResult
    }

    // endregion

    // region ======================== google login ========================

    override suspend fun googleLogin(activity: AppCompatActivity): Result<UserInfo> {
        Logger.d(TAG, "googleLogin")
        val signInResult = googleAuthDataSource.signIn(activity, "old_google")
        val resultCode = signInResult.code
        val resultMessage = signInResult.message
        val fbCredential = signInResult.credential
        val idTokenCredential = fbCredential?.idToken
        // An SDK failure is a non-zero code or a null or blank ID token. Either one posts an
        // SDK-stage LoginEvent and returns Failed with the SDK code; for example, code 0 with a
        // blank token still fails, with code 0.
        if (resultCode != 0 || idTokenCredential.isNullOrBlank()) {
            EventBus.post(LoginEvent(LoginMethod.GOOGLE, LoginStage.SDK, resultCode.toString(), resultMessage!!))
            return Result.Failed(resultCode, resultMessage)
        }

        // The Google ID token is exchanged under the FIREBASE_UNIFIED platform type.
        val loginResult = login(PlatformType.FIREBASE_UNIFIED, idTokenCredential)
        if (loginResult is Result.Success) return loginResult

        // Failures after the SDK step are posted at the API stage with the code and message from
        // toErrorInfo. This includes invalid login info and a failed profile fetch inside
        // checkAndHandleLoginInfo.
        val errorInfo = loginResult.toErrorInfo()
        EventBus.post(LoginEvent(LoginMethod.GOOGLE, LoginStage.API, errorInfo.code, errorInfo.message))
        return loginResult
    }

    // endregion

    // region ======================== wechat login ========================

    override suspend fun wechatLogin(code: String?): Result<UserInfo> {
        // A null or blank code fails at once, and no event is posted.
        if (code.isNullOrBlank()) return Result.Failed(-1, "code is empty")

        val loginResult = login(PlatformType.WECHAT, code)
        if (loginResult is Result.Success) return loginResult

        val errorInfo = loginResult.toErrorInfo()
        EventBus.post(LoginEvent(LoginMethod.WECHAT, LoginStage.API, errorInfo.code, errorInfo.message))
        return loginResult
    }

    // endregion

    // region ======================== logout ========================

    override suspend fun logout(activity: AppCompatActivity) {
        Logger.d(TAG, "logout")
        // Although suspending, it returns as soon as the cleanup coroutine is launched.
        logoutOrDeleteAccount(activity){
            userApiDataSource.logout()
        }
    }

    override suspend fun deleteAccount(activity: AppCompatActivity)  {
        Logger.d(TAG, "deleteAccount")
        // Same cleanup sequence as logout, with the account deletion request in place of the
        // logout request.
        logoutOrDeleteAccount(activity){
            userApiDataSource.deleteAccount()
        }
    }

    // endregion

    // region ======================== guest login ========================

    override suspend fun guestLogin(guestUuid: String): Result<*> {
        Logger.d(TAG, "guestLogin")

        // A saved non-blank guest token is reused without contacting the server. Only when it is
        // blank is a new guest login requested.
        val guestLoginInfoPref = userLocalDataSource.getGuestLoginInfo()

        val loginInfo: LoginInfo

        if (guestLoginInfoPref.userToken.isNotBlank()) {
            Logger.i(TAG, "guest token not blank")
            loginInfo = guestLoginInfoPref.toLoginInfo()
        } else {
            Logger.i(TAG, "guest token blank")
            // 1) 生成accessCode 和 time和 sign

            val currentTime = guestAuthDataSourceImpl.timestamp()
            val accessCode = guestAuthDataSourceImpl.nonce()
            // The signature covers the nonce, the timestamp and the given guest UUID. The same
            // nonce and timestamp are sent with it.
            val sign = guestAuthDataSourceImpl.sign(accessCode, currentTime, guestUuid)

            // 2) 请求接口并更新loginInfo引用值
            val guestLoginResult = userApiDataSource.guestLogin(accessCode, currentTime, sign)
            // Any non-success is flattened to Failed(-1), and the server's error is not passed on.
            if (guestLoginResult !is Result.Success) {
                return Result.Failed(-1, "guest loginInfo is invalid")
            }
            loginInfo = guestLoginResult.data.toLoginInfo()
        }

        // 如果loginInfo无效，返回错误
        if (!loginInfo.isValid()) {
            // This check covers both the reused and the fresh login, so a saved token with
            // otherwise invalid fields also fails here.
            return Result.Failed(-1, "guest loginInfo is invalid")
        }

        // 3) 登录成功后，更新本地信息
        updateHeadersGuestUserToken(loginInfo.userToken)

        // 4) 获取游客用户信息
        val getGuestUserInfoResult = userApiDataSource.fetchGuestUserInfo()
        // The guest header is already set, so this request carries the token. If the fetch fails
        // nothing is saved, but the header keeps the token.
        val guestUserInfo = getGuestUserInfoResult.mapSuccess { it.toGuestUserInfo() }
        if (guestUserInfo is Result.Success) {
            // handleGuestLoginSuccess can still drop the result when a member login is current.
            // The fetched profile result is returned either way.
            handleGuestLoginSuccess(loginInfo, guestUserInfo.data)
        }

        Logger.i(TAG, "guest login result $guestUserInfo")
        return guestUserInfo
    }

    // Returns the new guest token, or "" when the refresh call fails. refreshToken passes this
    // value on unchanged.
    override suspend fun refreshGuestToken(): String {
        Logger.w(TAG, "refreshGuestToken")

        // 调用Api获取token
        val refreshResult = userApiDataSource.refreshGuestToken(getLoginInfo().refreshToken)
        // On failure neither memory nor storage changes.
        if (refreshResult !is Result.Success) {
            return ""
        }
        val guestRefreshTokenResultDTO = refreshResult.data
        val newToken = guestRefreshTokenResultDTO.guestToken
        // Only token and expiry replace the current login's values; the refresh token and other
        // fields are kept. updateLoginInfoFlow sets the guest header when the current login is a
        // guest login.
        val newTokenExpire = guestRefreshTokenResultDTO.guestTokenExpire

        // 更新登录信息
        updateLoginInfoFlow(
            _loginInfoFlow.value.copy(
                userToken = newToken,
                userTokenExpire = newTokenExpire
            )
        )
        // 保存游客用户信息
        userLocalDataSource.saveGuestToken(newToken, newTokenExpire)

        return newToken
    }



    override suspend fun clearGuestTokenData() {
        Logger.d(TAG, "clearGuestTokenData")
        // Blanks only the saved guest token, its expiry (set to 0) and the guest refresh token.
        // In-memory flows and headers keep their old values.
        userLocalDataSource.saveGuestTokenData("",0)
        userLocalDataSource.saveGuestRefreshToken("")
    }

    // endregion

    // region ======================== fetchUserInfo ========================

    /**
     * 查询用户信息,并更新本地用户信息
     */
    override fun refreshUserInfo() {
        Logger.d(TAG, "refreshUserInfo")
        refreshUserInfo(null)
    }
    override fun refreshCurrentUserInfo(){
        Logger.d(TAG, "refreshCurrentUserInfo")
        val loginInfo = getLoginInfo()
        // When not logged in, nothing is launched. Any logged-in login that is not a member login
        // is treated as a guest.
        if (loginInfo.isLoggedIn()) {
            if(loginInfo.isMemberLogin()){
                refreshUserInfo()
            }else{
                refreshGuestUserInfo()
            }
        }else{
            Logger.e(TAG, "refreshCurrentUserInfo: not logged in")
        }
    }
    // Runs on applicationScope and returns at once. onComplete runs inside that coroutine on every
    // path, including when a refresh is already running.
    override  fun refreshUserInfo(onComplete: (() -> Unit)?) {
        Logger.d(TAG, "refreshUserInfo : refreshingUserInfo=${refreshingUserInfo}")
        applicationScope.launch {
            if (refreshingUserInfo) {
                onComplete?.invoke()
                return@launch
            }
            refreshingUserInfo=true

            // On a failed fetch the flows and prefs stay unchanged, and the flag is cleared below.
            val userInfoResult = userApiDataSource.fetchUserInfo()
            if (userInfoResult is Result.Success) {
                val userInfo = userInfoResult.data.toUserInfo()
                Logger.i(TAG, "refreshUserInfo : userInfo=$userInfo")
                // Equality check on the mapped UserInfo. An unchanged profile skips both the emit
                // and the pref write.
                if(userInfo == _userInfoFlow.value){
                    Logger.i(TAG, "refreshUserInfo : userInfo from remote not changed")
                    refreshingUserInfo = false
                    onComplete?.invoke()
                    return@launch
                }
                updateUserInfoFlow(userInfo)
                userLocalDataSource.saveUserInfo(userInfo.toUserInfoPref())

                Logger.i(TAG, "refreshUserInfo : success")
            }
            refreshingUserInfo = false
            Logger.i(TAG, "refreshUserInfo: refresh end")
            onComplete?.invoke()
        }
    }

    override  fun refreshGuestUserInfo() {
        Logger.d(TAG, "refreshGuestUserInfo")
        refreshGuestUserInfo(null)
    }

    // Same guard, equality check and onComplete handling as the member refresh, applied to the
    // guest profile and refreshingGuestUserInfo.
    override  fun refreshGuestUserInfo(onComplete: (() -> Unit)?) {
        Logger.d(TAG, "refreshUserInfo : refreshingGuestUserInfo=${refreshingGuestUserInfo}")
        applicationScope.launch {
            if (refreshingGuestUserInfo) {
                onComplete?.invoke()
                return@launch
            }
            refreshingGuestUserInfo = true
            val guestUserInfoResult = userApiDataSource.fetchGuestUserInfo()
            if (guestUserInfoResult is Result.Success) {
                val guestUserInfo = guestUserInfoResult.data.toGuestUserInfo()
                if (guestUserInfo == _guestUserInfoFlow.value) {
                    Logger.i(TAG, "refreshingGuestUserInfo : guestUserInfo from remote not changed")
                    refreshingGuestUserInfo = false
                    onComplete?.invoke()
                    return@launch
                }
                updateGuestInfoFlow(guestUserInfo)
                // 更新本地用户信息
                userLocalDataSource.saveGuestUserInfo(guestUserInfo.toGuestUserInfoPref())
                Logger.i(TAG, "refreshUserInfo : success")
            }
            refreshingGuestUserInfo = false
            onComplete?.invoke()
        }
    }

    // endregion
    // region ======================== update user info ========================
    override suspend fun updateUserName(nickname: String): Result<UserInfo> {
        // Returns the server's updated profile mapped to UserInfo. userInfoFlow and the saved
        // prefs are not updated here.
        return userApiDataSource.updateUserName(nickname).mapSuccess { userInfoDTO ->
            userInfoDTO.toUserInfo()
        }
    }

    // Same mapping as updateUserName, for the uploaded avatar file.
    override suspend fun updateUserAvatar(file: File): Result<UserInfo> {
        return userApiDataSource.updateUserAvatar(file).mapSuccess { userInfoDTO ->
            userInfoDTO.toUserInfo()
        }
    }


    // endregion

    // region ======================== others ========================

    override suspend fun refreshToken(): String {
        // Reads the derived loginTypeFlow, so it uses the type that flow holds at the moment of
        // the call.
        val loginType = loginTypeFlow.value
        Logger.d(TAG, "refreshMemberUserToken: loginType=$loginType")
        return when {
            // The member branch unwraps the Result to a plain token. Any failure becomes "", the
            // same value the other branches return on failure.
            LoginType.isMemberLogin(loginType) -> {
                val refreshResult = refreshMemberUserToken()
                if (refreshResult is Result.Success) {
                    refreshResult.data.userToken
                } else {
                    Logger.e(TAG, "refreshMemberUserToken: refreshMemberUserToken failed result=$refreshResult")
                    ""
                }
            }
            LoginType.isGuestLogin(loginType) -> refreshGuestToken()
            else -> {
                Logger.w(TAG, "refreshToken: not logged in, no need to refresh token")
                ""
            }
        }
    }

    /**
     * @return result of the refresh; on success the new token is applied and saved
     */
    override suspend fun refreshMemberUserToken(): Result<RefreshTokenResponseDTO> {
        Logger.d(TAG, "refreshMemberUserToken")
        // Uses the refresh token of the in-memory login.
        val refreshToken = getLoginInfo().refreshToken

        // apply returns the original Result unchanged, so callers get the server response whether
        // or not it succeeded.
        return userApiDataSource.refreshMemberUserToken(refreshToken).apply {
            if(this is Result.Success){
                val data = data
                val newToken = data.userToken
                val newTokenExpire = data.userTokenExpire
                // Only token and expiry change. updateLoginInfoFlow then sets the member header
                // for a member login.
                updateLoginInfoFlow(_loginInfoFlow.value.copy(
                    userToken = newToken,
                    userTokenExpire = newTokenExpire
                ))
                // 保存用户信息
                userLocalDataSource.saveUserToken(newToken, newTokenExpire)
            }
        }
    }

    override suspend fun submitAttributions(reason: String, remark: String) =
        userApiDataSource.submitAttributions(reason, remark)


    override suspend fun feedbacks(email: String, question: String, score: String):Result<*> {
        Logger.d(TAG, "feedbacks: email=$email, question=$question")
        return userApiDataSource.feedbacks(email, question, score)
    }


    override suspend fun checkEmail(email: String): Result<CheckEmailResult> {
        // Only the success payload is mapped to CheckEmailResult; failures pass through as they
        // are.
        return userApiDataSource.checkEmail(email)
            .mapSuccess { it.toDomain() }
    }

    override suspend fun badgeCheckIn(): Result<*> {
        return userApiDataSource.badgeCheckIn()
    }

    // endregion

    // region ======================== reading statistics ========================



    override suspend fun ensureGuestUseStatisticFunTimeIfAbsent() {
        // This first read is used only for the log line.
        val currentTime = readingStatMetaPreference.invoke().getGuestUseStatisticFunTime()
        Logger.i(TAG, "ensureGuestUseStatisticFunTimeIfAbsent: currentTime=$currentTime")
        // Once a time is saved it is never overwritten, so the earliest call's time is kept.
        if(readingStatMetaPreference.invoke().getGuestUseStatisticFunTime() != null) {
            return
        }
        // Stored in whole seconds, truncated by integer division: for example, 12_345 ms becomes
        // 12.
        val time = currentTimeMillisProvider.invoke().div(1000)
        readingStatMetaPreference.invoke().saveGuestUseStatisticFunTime(time)
        Logger.i(TAG, "ensureGuestUseStatisticFunTimeIfAbsent: time=$time")
    }

    // endregion

    /** The current login, as the login-type handler reads it. */
    @get:JvmName("loginInfo")
    val loginInfo: LoginInfo get() = getLoginInfo()
}
