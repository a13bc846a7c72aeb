package com.solviria.app.data.model.enums

/** How the current session was signed in; UNDEFINED until the stored login is loaded. */
enum class LoginType(val value: Int) {
    UNDEFINED(-1),
    NONE(0),
    GUEST(1),
    GOOGLE(2),
    WECHAT(3),
    EMAIL(4);

    companion object {
        fun fromValue(value: Int?): LoginType = entries.firstOrNull { it.value == value } ?: NONE

        fun isGuestLogin(type: LoginType): Boolean = type == GUEST

        fun isMemberLogin(type: LoginType): Boolean = type == GOOGLE || type == WECHAT || type == EMAIL

        fun isLoggedIn(type: LoginType): Boolean = isGuestLogin(type) || isMemberLogin(type)
    }
}
