/*
 * Returns the platform, Android release and SDK level, brand, model and the display's pixel size
 * and density as a success for the traceId.
 */
package infohandler

import android.app.Activity
import android.os.Build
import bridge.MethodHandler
import callback.BridgeCallback
import com.solviria.app.core.base.app.BaseApp
import response.BridgeResponse

/** getSystemInfo: the device and its screen. */
class SystemInfoHandler : MethodHandler {
    override fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) {
        // The display metrics come from the activity when there is one, and from the application
        // otherwise.
        val metrics = (activity ?: BaseApp.getInstance()).resources.displayMetrics
        // density is the dp-to-pixel scale, so 2.0 means 2 pixels per dp.
        callback.onResult(
            BridgeResponse.success(
                traceId,
                mapOf(
                    "platform" to "android",
                    "osVersion" to Build.VERSION.RELEASE,
                    "sdkInt" to Build.VERSION.SDK_INT,
                    "brand" to Build.BRAND,
                    "model" to Build.MODEL,
                    "screenWidth" to metrics.widthPixels,
                    "screenHeight" to metrics.heightPixels,
                    "density" to metrics.density,
                )
            )
        )
    }
}
