/*
 * Returns the headers produced by HeaderInterceptor to RN as the success payload and ignores args.
 */
package com.solviria.app.data.rn.rnbridge.dispatcher.invoke.method.user

import android.app.Activity
import bridge.MethodHandler
import callback.BridgeCallback
import interceptor.HeaderInterceptor
import response.BridgeResponse

class RequestHeadersHandler(
    private val headerInterceptor: HeaderInterceptor,
) : MethodHandler {

    /**
     * There is no failure path here, so any exception from headers() propagates to whoever calls
     * handle.
     */
    override fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) {
        // 1. 获取请求头
        val headers = headerInterceptor.headers()
        // 2. 调用回调，返回请求头
        callback.onResult(BridgeResponse.success(traceId, headers))
    }
}
