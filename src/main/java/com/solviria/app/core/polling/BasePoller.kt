/*
 * Runs a coroutine loop that repeatedly calls the subclass's fetch and sends each result to
 * callbacks on the main thread. It stops when isComplete accepts the data, on a fatal error or
 * when the attempt limit is hit. A registered connectivity callback feeds a shared state flow, and
 * the loop suspends on it while offline. Retryable errors wait the base interval, or an
 * exponentially growing one capped at maxInterval. start launches or restarts the loop and
 * re-registers the callback; stop cancels both.
 */
package com.solviria.app.core.polling

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min
import kotlin.math.pow

/**
 * 轮询引擎
 * * 负责管理异步轮询生命周期，处理网络状态感知、指数退避重试以及任务中断。
 * 需继承并实现具体数据的拉取与完成状态判定。
 */
abstract class BasePoller<T>(
    private val context: Context,
    private val config: PollingConfig = PollingConfig()
) {
    private var job: Job? = null
    /**
     * Seeded from the active network at construction and afterwards written only by the callback,
     * so it may briefly disagree with the real state before the first callback fires.
     */
    private val connectivity = MutableStateFlow(hasInternet())
    /**
     * Held so stop can unregister it; start registers a new one when it is null.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    init {
        // A callback is registered as soon as the poller is built, even if start is never called;
        // only stop removes it.
        registerNetworkCallback()
    }

    // ================= 网络状态监听 =================

    private fun hasInternet(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * 注册网络连接监听器，实时更新连通性状态
     */
    private fun registerNetworkCallback() {
        // Guards against a second registration, since start calls this again after the constructor
        // already did.
        if (networkCallback != null) return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Tracks every network seen, so losing one of several networks does not report offline
            // while another still has internet.
            private val networks = mutableSetOf<Network>()
            override fun onAvailable(network: Network) {
                networks.add(network)
                connectivity.value = true
            }
            override fun onLost(network: Network) {
                networks.remove(network)
                connectivity.value = networks.isNotEmpty()
            }
        }
        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            callback
        )
        networkCallback = callback
    }

    // ================= 轮询控制 =================

    /**
     * 启动轮询任务
     */
    fun start(
        scope: CoroutineScope,
        onUpdate: (T) -> Unit,
        onError: (String) -> Unit,
        forceRestart: Boolean = false
    ) {
        // Returns without doing anything while a loop is running, so repeated calls do not launch
        // parallel loops unless a restart is forced.
        if (job?.isActive == true && !forceRestart) return

        job?.cancel()
        registerNetworkCallback()
        job = scope.launch(Dispatchers.IO) {
            if (config.initialDelay > 0) delay(config.initialDelay)

            var attempts = 0
            var retryCount = 0

            while (isActive) {
                // 次数达到上限
                if (config.maxAttempts != -1 && attempts >= config.maxAttempts) {
                    withContext(Dispatchers.Main) {
                        onError("已达到最大轮询次数: ${config.maxAttempts}")
                    }
                    break
                }

                // 无网时挂起等待网络恢复
                if (!connectivity.value) {
                    // Suspends until the flow emits true; cancelling the job also ends this wait.
                    connectivity.first { it }
                }

                // Retries count as attempts too, so a run of retryable errors uses up the same
                // limit as successful polls.
                attempts++

                when (val result = fetch()) {
                    is PollingResult.Success -> {
                        // Resetting here makes the next error's backoff start again from the
                        // smallest step.
                        retryCount = 0
                        withContext(Dispatchers.Main) {
                            onUpdate(result.data)
                        }
                        // 终态判定。若为完成状态则退出，否则延时后继续
                        if (isComplete(result.data)) break
                        delay(result.nextInterval ?: config.interval)
                    }
                    is PollingResult.RetryableError -> {
                        retryCount++
                        // 指数退避逻辑：间隔随重试次数指数级增长
                        val backoff = if (config.useExponentialBackoff) {
                            // With interval 3000, retry 1 gives factor 2 and 6000 ms, while retry
                            // 4 gives 16 and 48000, which is capped to 30000 by default.
                            val factor = 2f.pow(retryCount).toLong()
                            // 防止乘法溢出为负数
                            val scaled = if (config.interval > 0 && factor > Long.MAX_VALUE / config.interval) {
                                Long.MAX_VALUE
                            } else {
                                config.interval * factor
                            }
                            min(config.maxInterval, scaled)
                        } else {
                            config.interval
                        }
                        delay(backoff)
                    }
                    is PollingResult.FatalError -> {
                        withContext(Dispatchers.Main) {
                            onError(result.message)
                        }
                        break
                    }
                }
            }
        }
    }

    /**
     * Clears both job and callback, so polling resumes only through a new start call.
     */
    fun stop() {
        job?.cancel()
        job = null
        networkCallback?.let { callback ->
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(callback)
        }
        networkCallback = null
    }

    // ================= 子类实现接口 =================

    /** 执行具体的拉取操作 */
    abstract suspend fun fetch(): PollingResult<T>

    /** 判定任务是否已达到预期的最终状态 */
    abstract fun isComplete(data: T): Boolean
}
