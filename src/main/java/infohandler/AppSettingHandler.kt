/*
 * Sends whether dark mode is on and the primary locale's language tag back as a success for the
 * caller's traceId.
 */
package infohandler

import android.app.Activity
import bridge.MethodHandler
import callback.BridgeCallback
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.DarkModeUtil
import response.BridgeResponse

/** getAppSetting: the app's display settings, dark mode and language. */
class AppSettingHandler : MethodHandler {
    override fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) {
        val context = activity ?: BaseApp.getInstance()
        // locales[0] is the configuration's primary locale; toLanguageTag writes it as a BCP 47
        // tag such as "en-US".
        val locale = context.resources.configuration.locales[0]
        callback.onResult(
            BridgeResponse.success(
                traceId,
                mapOf("darkMode" to DarkModeUtil.isDarkModeEnabled(context), "language" to locale.toLanguageTag())
            )
        )
    }
}
