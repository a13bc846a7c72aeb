/*
 * Turns each Result case into a code and message pair for reports.
 */
package errorinfo

import com.solviria.app.core.model.Result

/** A failure as code and message texts, for reports. */
data class ErrorInfo(val code: String, val message: String)

/**
 * Failures give their numeric code and errors their exception's class name; a missing message
 * becomes empty text.
 */
fun Result<*>.toErrorInfo(): ErrorInfo = when (this) {
    is Result.Failed -> ErrorInfo(errorCode.toString(), errorMsg.orEmpty())
    is Result.Error -> ErrorInfo(exception.javaClass.simpleName, exception.message.orEmpty())
    is Result.EmptyData -> ErrorInfo("empty", msg.orEmpty())
    is Result.Success -> ErrorInfo("0", "")
    Result.Idle -> ErrorInfo("idle", "")
}
