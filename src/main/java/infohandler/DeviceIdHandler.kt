/*
 * Reads Settings.Secure.ANDROID_ID through the activity's or the application's content resolver
 * and returns it as deviceId.
 */
package infohandler

import android.annotation.SuppressLint
import android.app.Activity
import android.provider.Settings
import bridge.MethodHandler
import callback.BridgeCallback
import com.solviria.app.core.base.app.BaseApp
import response.BridgeResponse

/** getDeviceId: the device's Android id. */
class DeviceIdHandler : MethodHandler {
    /**
     * Silences the lint warning about reading a hardware identifier.
     */
    @SuppressLint("HardwareIds")
    override fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) {
        val resolver = (activity ?: BaseApp.getInstance()).contentResolver
        // getString can return null; orEmpty then sends "".
        val deviceId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID).orEmpty()
        callback.onResult(BridgeResponse.success(traceId, mapOf("deviceId" to deviceId)))
    }
}
