/*
 * Routes a bridge payload to the handler registered under its "method" string and passes along the
 * "args" map, trace id, activity and callback. A missing or empty method produces a bad-request
 * response. Because handle returns Unit, the elvis branch runs only when no handler is found, and
 * it sends a not-found response.
 */
package bridge

import android.app.Activity
import callback.BridgeCallback
import response.BridgeResponse

/**
 * 方法调用分发器
 */
class MethodDispatcher(
    private val registry: HandlerRegistry = HandlerRegistry.createDefault(),
    extraHandlers: Map<String, MethodHandler> = emptyMap()
) {

    init {
        if (extraHandlers.isNotEmpty()) {
            // Extra handlers are written into the given registry itself, so any other dispatcher
            // sharing that registry sees them too.
            registry.registerHandlers(extraHandlers)
        }
    }

    fun dispatch(
        payload: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        val method = payload["method"] as? String
        // A missing or non-map "args" value becomes an empty map.
        val args = payload["args"] as? Map<String, Any?> ?: emptyMap()

        if (method.isNullOrEmpty()) {
            callback.onResult(BridgeResponse.badRequest(traceId, "method missing"))
            return
        }

        // 分发到对应的处理器
        registry.findHandler(method)?.handle(args, traceId, activity, callback)
            ?: callback.onResult(BridgeResponse.notFound(traceId, "method not found: $method"))
    }
}
