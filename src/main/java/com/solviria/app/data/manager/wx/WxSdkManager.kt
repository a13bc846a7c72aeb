package com.solviria.app.data.manager.wx

import logging.Logger

/**
 * WeChat sign-in. The WeChat SDK (its app and its open API) is absent from this build, so a
 * sign-in request reports the SDK missing and no login starts.
 */
class WxSdkManager {
    /** Whether the WeChat app and SDK can take a sign-in request. */
    val isAvailable: Boolean get() = false

    fun login() {
        if (!isAvailable) Logger.w("WxSdkManager", "login: WeChat SDK not available")
    }
}
