/*
 * Bridge method that shows a short toast with the caller's text, from any thread, and then replies
 * success.
 */
package uihandler

import android.app.Activity
import android.widget.Toast
import bridge.MethodHandler
import callback.BridgeCallback
import com.solviria.app.core.base.app.BaseApp
import response.BridgeResponse

/** showToast: shows args.message; an empty message is a bad request. */
class ShowToastHandler : MethodHandler {
    override fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) {
        val message = args["message"] as? String
        // A missing value, a value that is not a String, and "" all count as missing.
        if (message.isNullOrEmpty()) {
            callback.onResult(BridgeResponse.badRequest(traceId, "message missing"))
            return
        }
        // Without an activity, the application context shows the toast.
        val context = activity ?: BaseApp.getInstance()
        val show = Runnable { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        // runOnUiThread returns Unit, so the main-looper post runs only when the activity is null.
        activity?.runOnUiThread(show) ?: android.os.Handler(context.mainLooper).post(show)
        callback.onResult(BridgeResponse.success(traceId))
    }
}
