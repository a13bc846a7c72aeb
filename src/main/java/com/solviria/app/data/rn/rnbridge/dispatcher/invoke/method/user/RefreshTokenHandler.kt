/*
 * Answers an RN request for a fresh token by asking the user repository on the application scope,
 * then replies once with either the token or a failure.
 */
package com.solviria.app.data.rn.rnbridge.dispatcher.invoke.method.user

import android.app.Activity
import bridge.MethodHandler
import callback.BridgeCallback
import com.solviria.app.data.repository.user.IUserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging.Logger
import response.BridgeResponse

class RefreshTokenHandler(
    private val applicationScope: CoroutineScope,
    private val userRepositoryProvider: () -> IUserRepository,
) : MethodHandler {

    companion object {
        private const val TAG = "RN_RefreshTokenHandler"
    }

    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback,
    ) {
        // The repository is fetched from the provider on each call rather than held by the
        // handler.
        val userRepository = userRepositoryProvider()
        applicationScope.launch {
            try {
                val refreshToken = userRepository.refreshToken()
                // An empty string counts as a failure, so RN never receives an empty token marked
                // as success.
                if (refreshToken.isEmpty()) {
                    Logger.error(TAG, "handle->refreshToken failed token is empty")
                    callback.onResult(BridgeResponse.failure(traceId, "refreshToken failed"))
                    return@launch
                }
                callback.onResult(BridgeResponse.success(traceId, refreshToken))
            } catch (e: Exception) {
                // Exceptions from refreshToken get their own message, so RN can tell "refreshToken
                // error" apart from the empty-token case.
                Logger.error(TAG, "refreshToken failed e=", e)
                callback.onResult(BridgeResponse.failure(traceId, "refreshToken error"))
            }
        }
    }
}
