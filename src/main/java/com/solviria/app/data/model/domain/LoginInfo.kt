package com.solviria.app.data.model.domain

import com.solviria.app.data.model.enums.LoginType

/** The session: who is signed in, how, and the tokens the requests carry. */
data class LoginInfo(
    val loginType: LoginType = LoginType.NONE,
    val userId: String = "",
    val userToken: String = "",
    val userTokenExpire: Long = 0,
    val refreshToken: String = "",
    val guestRefreshToken: String? = null,
    val newUser: Boolean? = null,
) {
    fun isGuestLogin(): Boolean = LoginType.isGuestLogin(loginType)

    fun isMemberLogin(): Boolean = LoginType.isMemberLogin(loginType)

    fun isLoggedIn(): Boolean = LoginType.isLoggedIn(loginType)

    /** Signed in with a user id and a token. */
    fun isValid(): Boolean = isLoggedIn() && userId.isNotBlank() && userToken.isNotBlank()

    /** The same checks as properties, as most callers read them. */
    @get:JvmName("loggedIn")
    val isLoggedIn: Boolean get() = isLoggedIn()

    @get:JvmName("memberLogin")
    val isMemberLogin: Boolean get() = isMemberLogin()

    @get:JvmName("guestLogin")
    val isGuestLogin: Boolean get() = isGuestLogin()
}
