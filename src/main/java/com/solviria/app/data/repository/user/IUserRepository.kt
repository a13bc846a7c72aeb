/*
 * Declares the user repository's contract: state flows for login info, login type and the member
 * and guest profiles, plus plain getters for the current values. It also covers sign-in and
 * sign-out per provider, token refresh, and account requests that return Result.
 */
package com.solviria.app.data.repository.user

import androidx.appcompat.app.AppCompatActivity
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.GuestUserInfo
import com.solviria.app.data.model.domain.LoginInfo
import com.solviria.app.data.model.domain.UserInfo
import com.solviria.app.data.model.domain.user.CheckEmailResult
import com.solviria.app.data.model.dto.response.RefreshTokenResponseDTO
import com.solviria.app.data.model.enums.LoginType
import kotlinx.coroutines.flow.StateFlow
import java.io.File

/** The signed-in user: session, profiles, sign-in and sign-out. */
interface IUserRepository {
    val loginInfoFlow: StateFlow<LoginInfo>
    val loginTypeFlow: StateFlow<LoginType>
    val userInfoFlow: StateFlow<UserInfo?>
    val guestUserInfoFlow: StateFlow<GuestUserInfo?>

    fun getLoginInfo(): LoginInfo
    fun getUserInfo(): UserInfo?
    fun getGuestUserInfo(): GuestUserInfo?
    fun getNameWithUserIdPrefix(name: String): String
    suspend fun getGuestLoginInfo(): LoginInfo
    fun getMaxCloneVoice(): Int

    /**
     * Returns the user info, possibly null, paired with the login info.
     */
    suspend fun loadLoginAndUserData(): Result<Pair<UserInfo?, LoginInfo>>
    suspend fun awaitLoginDataLoaded()
    suspend fun checkAndHandleLoginInfo(loginInfo: LoginInfo): Result<UserInfo>

    suspend fun googleLogin(activity: AppCompatActivity): Result<UserInfo>
    suspend fun wechatLogin(code: String?): Result<UserInfo>
    /**
     * Unlike the Google and WeChat sign-ins, the guest sign-in result has no typed payload.
     */
    suspend fun guestLogin(guestUuid: String): Result<*>
    /**
     * Sign-out and account deletion take an activity, as googleLogin does, and return nothing.
     */
    suspend fun logout(activity: AppCompatActivity)
    suspend fun deleteAccount(activity: AppCompatActivity)

    suspend fun refreshGuestToken(): String
    suspend fun clearGuestTokenData()
    fun refreshUserInfo()
    /**
     * These overloads let a caller pass a completion callback, which may be null.
     */
    fun refreshUserInfo(onComplete: (() -> Unit)?)
    fun refreshCurrentUserInfo()
    fun refreshGuestUserInfo()
    fun refreshGuestUserInfo(onComplete: (() -> Unit)?)
    suspend fun updateUserName(nickname: String): Result<UserInfo>
    suspend fun updateUserAvatar(file: File): Result<UserInfo>

    /**
     * refreshToken and refreshGuestToken return a token string directly, whereas
     * refreshMemberUserToken wraps the response in a Result.
     */
    suspend fun refreshToken(): String
    suspend fun refreshMemberUserToken(): Result<RefreshTokenResponseDTO>
    suspend fun submitAttributions(reason: String, remark: String): Result<Any>
    suspend fun feedbacks(email: String, question: String, score: String): Result<*>
    suspend fun checkEmail(email: String): Result<CheckEmailResult>
    suspend fun badgeCheckIn(): Result<*>
    suspend fun ensureGuestUseStatisticFunTimeIfAbsent()

    /** [loginTypeFlow], as a call. */
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("loginTypeFlowOf")
    fun getLoginTypeFlow(): StateFlow<LoginType> = loginTypeFlow
}
