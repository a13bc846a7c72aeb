/*
 * Sends the app's package name, version name and long version code back through the callback as a
 * success for the caller's traceId.
 */
package infohandler

import android.app.Activity
import androidx.core.content.pm.PackageInfoCompat
import bridge.MethodHandler
import callback.BridgeCallback
import com.solviria.app.core.base.app.BaseApp
import response.BridgeResponse

/** getAppInfo: the app's package name and version. */
class AppInfoHandler : MethodHandler {
    override fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) {
        // Falls back to the application when no activity is passed.
        val context = activity ?: BaseApp.getInstance()
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // A null versionName is sent as an empty string.
        callback.onResult(
            BridgeResponse.success(
                traceId,
                mapOf(
                    "packageName" to context.packageName,
                    "versionName" to (info.versionName ?: ""),
                    "versionCode" to PackageInfoCompat.getLongVersionCode(info),
                )
            )
        )
    }
}
