package com.solviria.app.core.polling

/**
 * Every result counts toward maxAttempts; only RetryableError grows the backoff delay.
 */
sealed class PollingResult<out T> {
    /**
     * 成功状态。
     * @param nextInterval 允许动态调整下一轮间隔。
     */
    data class Success<T>(val data: T, val nextInterval: Long? = null) : PollingResult<T>()

    /**
     * 可重试错误。
     * 将按配置延时后重试（可启用指数退避）。
     */
    data class RetryableError(val message: String) : PollingResult<Nothing>()

    /**
     * 致命错误。
     * 触发后立即终止轮询并调用 onError 回调。
     */
    data class FatalError(val message: String) : PollingResult<Nothing>()
}
