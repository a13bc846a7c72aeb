/*
 * Handles RN's notice that user data changed. It fires an analytics state event, replies success,
 * finishes every RNContainerActivity and then refreshes user info through the repository.
 * Subclasses extend handle and call super.
 */
package com.solviria.app.data.rn.rnbridge.dispatcher.invoke.method.user

import android.app.Activity
import analytics.user.AnalyticsEvent
import bridge.MethodHandler
import callback.BridgeCallback
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.rn.host.page.RNContainerActivity
import eventbus.EventBus
import logging.Logger
import response.BridgeResponse
import com.solviria.app.core.utils.ActivityRegistry

/**
 * 处理 RN 侧通知刷新用户信息的业务逻辑
 *
 * 功能职责：
 *  1. 关闭（finish）RN 容器页面
 *  2. 委托给 IUserRepository 刷新用户信息
 */
open class RefreshUserInfoHandler(
    private val userRepository: IUserRepository,
) : MethodHandler {

    /**
     * Uses the runtime class name, so subclasses log under their own name.
     */
    private val logTagLazy = lazy { this::class.java.simpleName }
    protected val logTag by logTagLazy

    override fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) {
        // 1. 通知 AnalyticsEvent 用户状态变化
        EventBus.get(AnalyticsEvent::class.java).onUserStateChanged()

        // 2. 通知 RN 侧处理成功，准备关闭 RN 容器
        callback.onResult(BridgeResponse.success(traceId))
        Logger.info(logTag, "callback success")

        // 3. 关闭所有 RN 相关页面
        ActivityRegistry.finishActivities(RNContainerActivity::class.java)
        Logger.info(logTag, "finish all RNContainerActivity")

        // refreshUserInfo runs on the caller's thread after the reply is sent. Its result and any
        // exception are only logged and never reach RN.
        try {
            // 4. 刷新用户信息
            val result = userRepository.refreshUserInfo()
            Logger.info(logTag, "handle->refreshUserInfo: result=$result")
        } catch (e: Exception) {
            Logger.error(logTag, "handle: e=", e)
        }
    }
}
