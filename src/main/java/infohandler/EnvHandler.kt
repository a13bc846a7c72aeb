/*
 * Reports the ConfigRegistry config's package type code, channel, and H5 and AI base URLs as a
 * success for the traceId; args and activity are not read.
 */
package infohandler

import android.app.Activity
import bridge.MethodHandler
import callback.BridgeCallback
import environment.ConfigRegistry
import response.BridgeResponse

/** getEnv: the build environment the app runs in. */
class EnvHandler : MethodHandler {
    override fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) {
        val config = ConfigRegistry.getConfig()
        // packageType goes out as its code, not as the object itself.
        callback.onResult(
            BridgeResponse.success(
                traceId,
                mapOf(
                    "packageType" to config.packageType.code,
                    "channel" to config.channel,
                    "h5BaseUrl" to config.h5BaseUrl,
                    "aiBaseUrl" to config.aiBaseUrl,
                )
            )
        )
    }
}
