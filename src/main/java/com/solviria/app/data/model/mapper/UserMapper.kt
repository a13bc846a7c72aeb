/*
 * Converts login and profile data between server answers, stored preference forms and domain
 * types, for members and guests. Missing server fields become empty strings or zero; stored and
 * domain forms copy across unchanged.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.datasource.local.user.GuestUserInfoPref
import com.solviria.app.data.datasource.local.user.LoginInfoPref
import com.solviria.app.data.datasource.local.user.UserInfoPref
import com.solviria.app.data.model.domain.GuestUserInfo
import com.solviria.app.data.model.domain.LoginInfo
import com.solviria.app.data.model.domain.UserInfo
import com.solviria.app.data.model.domain.user.CheckEmailResult
import com.solviria.app.data.model.dto.response.GuestLoginInfoDTO
import com.solviria.app.data.model.dto.response.GuestUserInfoDTO
import com.solviria.app.data.model.dto.response.LoginInfoDTO
import com.solviria.app.data.model.dto.response.UserInfoDTO
import com.solviria.app.data.model.dto.response.user.CheckEmailResultDTO
import com.solviria.app.data.model.enums.LoginType

/**
 * The caller supplies the login type, because the member answer doesn't carry one; a missing
 * expiry becomes 0.
 */
fun LoginInfoDTO.toLoginInfo(loginType: LoginType) = LoginInfo(
    loginType = loginType,
    userId = userId.orEmpty(),
    userToken = userToken.orEmpty(),
    userTokenExpire = userTokenExpire ?: 0,
    refreshToken = refreshToken.orEmpty(),
    guestRefreshToken = guestRefreshToken,
    newUser = newUser,
)

/**
 * Guest tokens fill the user fields under type GUEST; guestRefreshToken and newUser take
 * LoginInfo's defaults.
 */
fun GuestLoginInfoDTO.toLoginInfo() = LoginInfo(
    loginType = LoginType.GUEST,
    userId = guestId.orEmpty(),
    userToken = guestToken.orEmpty(),
    userTokenExpire = guestTokenExpire ?: 0,
    refreshToken = guestRefreshToken.orEmpty(),
)

/**
 * An unknown stored type number reads as NONE; the reverse mapping below stores the enum's value.
 */
fun LoginInfoPref.toLoginInfo() = LoginInfo(
    LoginType.fromValue(loginType), userId, userToken, userTokenExpire, refreshToken, guestRefreshToken, newUser,
)

fun LoginInfo.toLoginInfoPref() = LoginInfoPref(
    loginType.value, userId, userToken, userTokenExpire, refreshToken, guestRefreshToken, newUser,
)

/**
 * Text fields default to empty, while maxCloneVoice stays nullable.
 */
fun UserInfoDTO.toUserInfo() =
    UserInfo(nickname.orEmpty(), avatar.orEmpty(), email.orEmpty(), readerId.orEmpty(), maxCloneVoice)

fun UserInfoPref.toUserInfo() = UserInfo(nickname, avatar, email, readerId, maxCloneVoice)

fun UserInfo.toUserInfoPref() = UserInfoPref(nickname, avatar, email, readerId, maxCloneVoice)

fun GuestUserInfoDTO.toGuestUserInfo() = GuestUserInfo(guestId.orEmpty(), readerId.orEmpty(), maxCloneVoice)

fun GuestUserInfoPref.toGuestUserInfo() = GuestUserInfo(guestId, readerId, maxCloneVoice)

fun GuestUserInfo.toGuestUserInfoPref() = GuestUserInfoPref(guestId, readerId, maxCloneVoice)

/**
 * Missing flags read as false, and platformTypeDesc is left null.
 */
fun CheckEmailResultDTO.toDomain() = CheckEmailResult(registered == true, hasPassword == true)
