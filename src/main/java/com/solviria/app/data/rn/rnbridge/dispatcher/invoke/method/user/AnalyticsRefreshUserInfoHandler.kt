/*
 * Adds an analytics refresh signal in front of the inherited user-info refresh handling.
 */
package com.solviria.app.data.rn.rnbridge.dispatcher.invoke.method.user

import android.app.Activity
import analytics.user.AnalyticsEvent
import callback.BridgeCallback
import com.solviria.app.data.repository.user.IUserRepository
import eventbus.EventBus

/**
 * 在 RefreshUserInfoHandler 的基础上，先通知 AnalyticsEvent 刷新用户信息，再交给 RefreshUserInfoHandler 处理。
 */
class AnalyticsRefreshUserInfoHandler(
    userRepository: IUserRepository,
) : RefreshUserInfoHandler(userRepository) {

    /**
     * Each call sends two analytics events in this order: onRefreshUserInfo here, then
     * onUserStateChanged inside super.handle.
     */
    override fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) {
        // 1. 通知 AnalyticsEvent 刷新用户信息
        EventBus.get(AnalyticsEvent::class.java).onRefreshUserInfo()

        // 2. 继续处理刷新用户信息的业务逻辑
        super.handle(args, traceId, activity, callback)
    }
}
