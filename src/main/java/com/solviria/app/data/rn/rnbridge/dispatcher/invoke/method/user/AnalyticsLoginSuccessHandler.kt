/*
 * Wraps the RN login-success handling so that an AnalyticsEvent login signal goes out first. The
 * inherited handler then parses the token, answers the bridge and finishes the RN and login pages.
 */
package com.solviria.app.data.rn.rnbridge.dispatcher.invoke.method.user

import android.app.Activity
import analytics.user.AnalyticsEvent
import callback.BridgeCallback
import com.solviria.app.data.repository.user.IUserRepository
import eventbus.EventBus
import kotlinx.coroutines.CoroutineScope

/**
 * 在 RNLoginSuccessHandler 的基础上，先通知 AnalyticsEvent 登录成功，再交给 RNLoginSuccessHandler 处理。
 */
class AnalyticsLoginSuccessHandler(
    userRepository: IUserRepository,
    applicationScope: CoroutineScope,
) : RNLoginSuccessHandler(userRepository, applicationScope) {

    /**
     * The event fires before super.handle runs, so it is sent even when the parameters later turn
     * out to be invalid.
     */
    override fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) {
        // 1. 通知 AnalyticsEvent 登录成功
        EventBus.get(AnalyticsEvent::class.java).onLoginSuccess()

        // 2. 继续处理登录成功后的业务逻辑
        super.handle(args, traceId, activity, callback)
    }
}
