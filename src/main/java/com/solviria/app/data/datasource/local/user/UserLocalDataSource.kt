/*
 * Stores four records as JSON, each under its own key in the user_info preferences. Reads and
 * writes run on the IO dispatcher, and writes use commit, so a save has reached disk when it
 * returns. The token updaters read the stored record, copy it with new fields and write it back,
 * starting from a default LoginInfoPref when none is stored.
 */
package com.solviria.app.data.datasource.local.user

import android.content.Context
import android.content.SharedPreferences
import com.solviria.app.core.utils.MoshiProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The session and profiles kept on the device: the current login, the guest login (kept apart so a
 * member who signs out can go back to it), and the member and guest profiles.
 */
class UserLocalDataSource(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE)

    /**
     * Missing or unreadable JSON gives a default record with loginType 0 and empty tokens, never
     * null.
     */
    suspend fun loadLoginInfoPref(): LoginInfoPref = read(KEY_LOGIN) ?: LoginInfoPref()

    suspend fun loadUserInfoPref(): UserInfoPref? = read(KEY_USER)

    suspend fun loadGuestUserInfoPref(): GuestUserInfoPref? = read(KEY_GUEST_USER)

    suspend fun getGuestLoginInfo(): LoginInfoPref = read(KEY_GUEST_LOGIN) ?: LoginInfoPref()

    suspend fun saveLoginInfo(pref: LoginInfoPref) = write(KEY_LOGIN, pref)

    suspend fun saveUserInfo(pref: UserInfoPref) = write(KEY_USER, pref)

    suspend fun saveGuestLoginInfo(pref: LoginInfoPref) = write(KEY_GUEST_LOGIN, pref)

    suspend fun saveGuestUserInfo(pref: GuestUserInfoPref) = write(KEY_GUEST_USER, pref)

    /**
     * Only the refresh token changes; the guest login's other fields are kept.
     */
    suspend fun saveGuestRefreshToken(token: String) =
        write(KEY_GUEST_LOGIN, getGuestLoginInfo().copy(refreshToken = token))

    /** The guest login's token alone. */
    suspend fun saveGuestTokenData(token: String, expire: Long) =
        write(KEY_GUEST_LOGIN, getGuestLoginInfo().copy(userToken = token, userTokenExpire = expire))

    /** A refreshed guest token: the guest login's, and the current login's while a guest is in. */
    suspend fun saveGuestToken(token: String, expire: Long) {
        // The guest record is updated first; the current login is updated only when its loginType
        // matches GUEST's value, so a member's token is left alone.
        saveGuestTokenData(token, expire)
        val login = loadLoginInfoPref()
        if (login.loginType == com.solviria.app.data.model.enums.LoginType.GUEST.value) {
            saveLoginInfo(login.copy(userToken = token, userTokenExpire = expire))
        }
    }

    /**
     * With no stored login, this writes a default record holding only the token.
     */
    suspend fun saveUserToken(token: String, expire: Long) =
        saveLoginInfo(loadLoginInfoPref().copy(userToken = token, userTokenExpire = expire))

    suspend fun clearUserTokens() {
        // Only an existing login record is rewritten, keeping its type and user id; the member
        // profile is dropped, and the guest records stay.
        read<LoginInfoPref>(KEY_LOGIN)?.let { saveLoginInfo(it.copy(userToken = "", userTokenExpire = 0, refreshToken = "")) }
        remove(KEY_USER)
    }

    suspend fun clearLoginInfo() = remove(KEY_LOGIN)

    /**
     * Inline and reified so MoshiProvider.fromJson sees the full type T.
     */
    private suspend inline fun <reified T> read(key: String): T? =
        withContext(Dispatchers.IO) { MoshiProvider.fromJson<T>(prefs.getString(key, null)) }

    private suspend inline fun <reified T> write(key: String, value: T) {
        // commit blocks until the write is done, which is why it runs on the IO dispatcher.
        withContext(Dispatchers.IO) { prefs.edit().putString(key, MoshiProvider.toJson(value)).commit() }
    }

    private suspend fun remove(key: String) {
        withContext(Dispatchers.IO) { prefs.edit().remove(key).commit() }
    }

    private companion object {
        const val KEY_LOGIN = "login_info"
        const val KEY_USER = "user_info"
        const val KEY_GUEST_LOGIN = "guest_login_info"
        const val KEY_GUEST_USER = "guest_user_info"
    }
}
