/*
 * Status codes and factory functions for bridge answers, each tied back to its call by the trace
 * id.
 */
package response

/** A bridge method's answer to the call named by [traceId]; [code] 0 is success. */
data class BridgeResponse(
    val traceId: String,
    val code: Int,
    val message: String,
    val data: Any? = null,
) {
    companion object {
        const val SUCCESS = 0
        const val FAILURE = -1
        const val BAD_REQUEST = 400
        const val NOT_FOUND = 404

        /**
         * Only success carries data and a fixed message; the error factories leave data null.
         */
        fun success(traceId: String, data: Any? = null) = BridgeResponse(traceId, SUCCESS, "success", data)
        fun failure(traceId: String, message: String) = BridgeResponse(traceId, FAILURE, message)
        fun badRequest(traceId: String, message: String) = BridgeResponse(traceId, BAD_REQUEST, message)
        fun notFound(traceId: String, message: String) = BridgeResponse(traceId, NOT_FOUND, message)
    }
}
