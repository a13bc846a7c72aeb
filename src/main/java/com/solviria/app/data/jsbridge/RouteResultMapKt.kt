/*
 * Maps each router RouteResult onto the JsBridgeResult case of the same name, one to one.
 */
package com.solviria.app.data.jsbridge

import com.solviria.app.data.router.RouteResult

/**
 * There is no else branch, so adding a RouteResult case breaks compilation here until it is
 * mapped.
 */
fun RouteResult.toJsBridgeResult(): JsBridgeResult = when (this) {
    RouteResult.SUCCESS -> JsBridgeResult.SUCCESS
    RouteResult.PARAM_ERROR -> JsBridgeResult.PARAM_ERROR
    RouteResult.UNSUPPORTED -> JsBridgeResult.UNSUPPORTED
    RouteResult.EXECUTE_FAILED -> JsBridgeResult.EXECUTE_FAILED
    RouteResult.PERMISSION_DENIED -> JsBridgeResult.PERMISSION_DENIED
}
