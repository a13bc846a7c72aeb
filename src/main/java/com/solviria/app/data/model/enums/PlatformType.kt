package com.solviria.app.data.model.enums

/** The platform that issued a login token; [code] is sent as the login's codeType. */
enum class PlatformType(val code: Int) {
    FIREBASE_UNIFIED(1),
    WECHAT(2),
}

fun PlatformType.toLoginType(): LoginType = when (this) {
    PlatformType.FIREBASE_UNIFIED -> LoginType.GOOGLE
    PlatformType.WECHAT -> LoginType.WECHAT
}
