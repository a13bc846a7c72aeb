/*
 * Plain records stored as JSON by UserLocalDataSource; every field has a default, so the
 * no-argument form is an empty record.
 */
package com.solviria.app.data.datasource.local.user

/** The stored forms of the session and profiles; [LoginInfoPref.loginType] holds LoginType.value. */
data class LoginInfoPref(
    val loginType: Int = 0,
    val userId: String = "",
    val userToken: String = "",
    val userTokenExpire: Long = 0,
    val refreshToken: String = "",
    val guestRefreshToken: String? = null,
    val newUser: Boolean? = null,
)

/**
 * The member's profile; maxCloneVoice is null when not stored.
 */
data class UserInfoPref(
    val nickname: String = "",
    val avatar: String = "",
    val email: String = "",
    val readerId: String = "",
    val maxCloneVoice: Int? = null,
)

data class GuestUserInfoPref(val guestId: String = "", val readerId: String = "", val maxCloneVoice: Int? = null)
