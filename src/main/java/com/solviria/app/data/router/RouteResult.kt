/*
 * Outcome codes passed to a request's callback, each pairing a numeric code with a message.
 */
package com.solviria.app.data.router

enum class RouteResult(val code: Int, val message: String) {
    SUCCESS(0, "success"),
    PARAM_ERROR(1, "param error"),
    UNSUPPORTED(2, "unsupported scheme"),
    EXECUTE_FAILED(3, "execute failed"),
    PERMISSION_DENIED(4, "permission denied")
    ;

    companion object
}
