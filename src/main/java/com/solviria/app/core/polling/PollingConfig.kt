package com.solviria.app.core.polling

/**
 * All times are milliseconds, as passed to delay.
 */
data class PollingConfig(
    val initialDelay: Long = 0L,          // 首次启动延迟时间
    val interval: Long = 3000L,           // 基础轮询间隔 (Base Interval)
    val maxAttempts: Int = -1,            // 最大尝试上限，-1 表示无限
    val useExponentialBackoff: Boolean = false, // 仅在出现 RetryableError 时生效
    val maxInterval: Long = 30000L        // 指数退避计算上限
)
