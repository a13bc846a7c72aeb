package com.solviria.app.data.jsbridge

/** The code and message a web page's callback receives. */
enum class JsBridgeResult(val code: Int, val message: String) {
    SUCCESS(0, "success"),
    PARAM_ERROR(1, "param error"),
    UNSUPPORTED(2, "unsupported"),
    EXECUTE_FAILED(3, "execute failed"),
    PERMISSION_DENIED(4, "permission denied"),
}
