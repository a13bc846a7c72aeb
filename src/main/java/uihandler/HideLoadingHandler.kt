/*
 * Bridge method that dismisses the loading dialog of the calling page and replies to the caller
 * under its trace id.
 */
package uihandler

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import bridge.MethodHandler
import callback.BridgeCallback
import dialog.dismissLoadingDialog
import response.BridgeResponse

/** hideLoading: dismisses the calling page's loading dialog; fails without one. */
class HideLoadingHandler : MethodHandler {
    override fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) {
        // A null activity, or one that is not a LifecycleOwner, gets a failure reply.
        val owner = activity as? LifecycleOwner
            ?: return callback.onResult(BridgeResponse.failure(traceId, "no page to hide loading on"))
        // The dismissal goes to the UI thread, and the success reply below does not wait for it to
        // finish.
        activity.runOnUiThread { owner.dismissLoadingDialog() }
        callback.onResult(BridgeResponse.success(traceId))
    }
}
