package logging

/** Logs under the "AppLogger" tag through [Logger]. */
object AppLogger {
    private const val TAG = "AppLogger"

    fun log(message: String) = Logger.d(TAG, message)
    fun logMessage(message: String) = Logger.d(TAG, message)
    fun logError(throwable: Throwable) = Logger.e(TAG, throwable.message ?: throwable.toString(), throwable)
    fun logErrorWithMessage(throwable: Throwable, message: String) = Logger.e(TAG, message, throwable)
}

/** Logs under the "AppLog" tag through [Logger]. */
object AppLog {
    private const val TAG = "AppLog"

    fun d(message: String) = Logger.d(TAG, message)
    fun log(message: String) = Logger.d(TAG, message)
    fun report(message: String, throwable: Throwable) = Logger.e(TAG, message, throwable)
}
