/*
 * The contract every bridge handler implements; results go through the callback, not a return
 * value.
 */
package bridge

import android.app.Activity
import callback.BridgeCallback

interface MethodHandler {
    fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback)
}
