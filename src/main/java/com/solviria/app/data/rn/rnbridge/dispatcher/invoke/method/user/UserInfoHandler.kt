/*
 * Reports the current login state and profile to RN as a flat map built from the repository's
 * login record and user info.
 */
package com.solviria.app.data.rn.rnbridge.dispatcher.invoke.method.user

import android.app.Activity
import bridge.MethodHandler
import callback.BridgeCallback
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.repository.user.IUserRepository
import response.BridgeResponse

class UserInfoHandler(
    private val userRepositoryProvider: () -> IUserRepository,
) : MethodHandler {

    override fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) {
        // The repository is fetched through the provider on each call, so the answer reflects
        // whichever repository is current at that moment.
        val userRepository = userRepositoryProvider()
        val loginInfo = userRepository.getLoginInfo()
        val userInfo = userRepository.getUserInfo()

        // Missing user info gives empty strings for email, avatar, nickname and readerId. userId,
        // isLogin and isGuestLogin still come from the login record.
        val data = mapOf(
            "isLogin" to LoginType.isMemberLogin(loginInfo.loginType),
            "email" to (userInfo?.email ?: ""),
            "avatar" to (userInfo?.avatar ?: ""),
            "userId" to loginInfo.userId,
            "nickname" to (userInfo?.nickname ?: ""),
            "isGuestLogin" to LoginType.isGuestLogin(loginInfo.loginType),
            "readerId" to (userInfo?.readerId ?: "")
        )
        callback.onResult(BridgeResponse.success(traceId, data))
    }
}
