/*
 * Turns a login result sent over the RN bridge into a validated login record, replies to RN,
 * closes the RN container and login pages, and then hands the record to the user repository on a
 * coroutine. Parsing and validation run synchronously, so a failure there reaches RN as a failure
 * response. The repository check runs after the success reply, so its errors are only logged. The
 * stored login type is kept when it is already a member login; otherwise EMAIL is used.
 */
package com.solviria.app.data.rn.rnbridge.dispatcher.invoke.method.user

import android.app.Activity
import androidx.lifecycle.lifecycleScope
import bridge.MethodHandler
import callback.BridgeCallback
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.core.utils.ActivityRegistry
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.dto.response.LoginInfoDTO
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.model.mapper.toLoginInfo
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.page.login.LoginActivity
import com.solviria.rn.host.page.RNContainerActivity
import dialog.dismissLoadingDialog
import dialog.showLoadingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging.Logger
import response.BridgeResponse

/**
 * 处理 RN 登录成功后的业务逻辑
 *
 * 功能职责：
 *  1. 接收 RN 侧传递的用户信息参数
 *  2. 关闭（finish）RN 容器页面
 *  3. 委托给 IUserRepository 完成登录信息校验与状态更新
 */
open class RNLoginSuccessHandler(
    private val userRepository: IUserRepository,
    private val applicationScope: CoroutineScope,
) : MethodHandler {

    /**
     * Resolves to the simple name of the runtime class, so a subclass such as
     * AnalyticsLoginSuccessHandler logs under its own name.
     */
    private val logTagLazy = lazy { this::class.java.simpleName }
    protected val logTag by logTagLazy

    override fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) {
        try {
            // 1. 从 RN 参数中解析登录信息
            val rawToken = args["token"]

            // The token value is treated as an already-decoded JSON value, such as a map, and
            // adapted to LoginInfoDTO. Any parse exception becomes null, and the elvis then throws
            // the exception that leads to the failure reply.
            val dto = rawToken.let { token ->
                try {
                    // 尝试通过 Moshi 将 JSON 数据转换为 LoginInfoDto
                    val moshi = MoshiProvider.moshi()
                    val jsonAdapter = moshi.adapter<LoginInfoDTO>(LoginInfoDTO::class.java)
                    jsonAdapter.fromJsonValue(token)
                } catch (e: Exception) {
                    // 打印错误信息
                    e.printStackTrace()
                    null
                }
            } ?: throw NullPointerException("handle: dto is null when args.keys=${args.keys}")

            // 1.1 手动确定 loginType
            val oldLoginType = userRepository.loginTypeFlow.value

            // 已是会员登录则沿用原登录类型，否则按邮箱登录处理
            val newLoginType = if (LoginType.isMemberLogin(oldLoginType)) {
                oldLoginType
            } else {
                LoginType.EMAIL
            }
            Logger.info(logTag, "handle: oldLoginType=$oldLoginType, newLoginType=$newLoginType")

            // 1.2 将 dto 转换为 loginInfo
            val loginInfo = dto.toLoginInfo(newLoginType)
            // An invalid record throws IllegalArgumentException, which is caught below, so RN
            // receives a failure and no page is closed.
            require(loginInfo.isValid()) { "Invalid loginInfo=$loginInfo" }

            // 3. 通知 RN 侧处理成功，准备关闭 RN 容器
            callback.onResult(BridgeResponse.success(traceId))
            Logger.info(logTag, "callback success")

            // 3.1 关闭所有 RN 容器页面（RNContainerActivity）和 登录页面（LoginActivity）
            ActivityRegistry.finishActivities(RNContainerActivity::class.java, LoginActivity::class.java)
            Logger.info(logTag, "finish all RNContainerActivity and LoginActivity")

            val currentActivity = ActivityRegistry.getCurrentActivity()
            // A BaseActivity's lifecycleScope cancels the check when that page is destroyed. Any
            // other case falls back to the application scope, which runs the check without a
            // loading dialog.
            val launchScope = when (currentActivity) {
                is BaseActivity<*> -> currentActivity.lifecycleScope
                else -> {
                    Logger.warn(
                        logTag,
                        "currentActivity is null or not BaseActivity, continue login handling without loading dialog: currentActivity=$currentActivity"
                    )
                    applicationScope
                }
            }

            launchScope.launch {
                try {
                    if (currentActivity is BaseActivity<*>) {
                        currentActivity.showLoadingDialog()
                    }

                    // 4. 校验并处理登录信息
                    val result = userRepository.checkAndHandleLoginInfo(loginInfo)
                    Logger.info(logTag, "handle->checkAndHandleLoginInfo: result=$result")

                } catch (e: Exception) {
                    Logger.error(logTag, "handle: e=", e)
                } finally {
                    // The dismiss sits in finally so the dialog closes on success, error or
                    // cancellation.
                    if (currentActivity is BaseActivity<*>) {
                        currentActivity.dismissLoadingDialog()
                    }
                }
            }

        } catch (e: Exception) {
            Logger.error(logTag, "handle: e=", e)
            callback.onResult(BridgeResponse.failure(traceId, "Invalid parameters"))
        }
    }
}
