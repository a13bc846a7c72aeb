package uihandler

import android.app.Activity
import bridge.MethodHandler
import callback.BridgeCallback
import logging.Logger
import response.BridgeResponse

/** printLog: writes the caller's message to the app log at its level (debug when not named). */
class PrintLogHandler : MethodHandler {
    override fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) {
        val tag = args["tag"] as? String ?: "RN"
        val message = args["message"]
        when (args["level"] as? String) {
            "error" -> Logger.e(tag, message)
            "warn" -> Logger.w(tag, message)
            "info" -> Logger.i(tag, message)
            else -> Logger.d(tag, message)
        }
        callback.onResult(BridgeResponse.success(traceId))
    }
}
