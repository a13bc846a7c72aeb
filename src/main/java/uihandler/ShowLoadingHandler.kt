/*
 * Bridge method that shows the loading dialog over the calling page and replies under the caller's
 * trace id.
 */
package uihandler

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import bridge.MethodHandler
import callback.BridgeCallback
import dialog.showLoadingDialog
import response.BridgeResponse

/** showLoading: the loading dialog over the calling page; fails without one. */
class ShowLoadingHandler : MethodHandler {
    override fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) {
        // A null activity, or one that is not a LifecycleOwner, gets a failure reply and nothing
        // is shown.
        val owner = activity as? LifecycleOwner
            ?: return callback.onResult(BridgeResponse.failure(traceId, "no page to show loading on"))
        // The dialog is shown on the UI thread, and the success reply does not wait for it.
        activity.runOnUiThread { owner.showLoadingDialog() }
        callback.onResult(BridgeResponse.success(traceId))
    }
}
