/*
 * Fades a playback volume linearly from 1.0 to 0 over a given duration in a coroutine, reporting
 * each step to one registered listener. startLinearVolumeReduction launches the fade job;
 * stopVolumeControl cancels it at the current level, restoreVolume cancels and pushes 1.0, and
 * release cancels and drops the listener. The isReducing flag is shared between the job loop and
 * these calls, and it blocks a second fade from starting while one runs.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger

class VolumeManager(
    private val coroutineScope: CoroutineScope
) {
    private var volumeListener: ((Float) -> Unit)? = null
    private var currentVolume = 1.0f
    private var volumeReductionJob: Job? = null
    private var isReducing = false

    private var initialVolume: Int = 0

    companion object {
        private const val TAG = "VolumeManager"
    }

    /**
     * 设置音量变化监听器
     */
    fun setListener(listener: (Float) -> Unit) {
        volumeListener = listener
    }

    /**
     * 立即恢复音量到1.0
     */
    fun restoreVolume() {
        Logger.info(TAG, "立即恢复音量")
        volumeReductionJob?.cancel()
        isReducing = false
        // Resetting here means the listener gets 1.0 even if no fade ran.
        currentVolume = 1f
        volumeListener?.invoke(currentVolume)
        Logger.info(TAG, "音量已恢复到：$currentVolume")
    }

    fun release() {
        volumeReductionJob?.cancel()
        volumeListener = null
    }

    /**
     * 开始线性降低音量
     * @param durationMs 持续时间（毫秒）
     */
    fun startLinearVolumeReduction(initialVolume: Int, durationMs: Long) {
        // A fade in progress is not restarted or re-timed; call stopVolumeControl or restoreVolume
        // first.
        if (isReducing) {
            Logger.info(TAG, "音量降低已在进行中")
            return
        }

        // 记录初始播放音量
        try {
            this.initialVolume = initialVolume
            Logger.info(TAG, "开始音量降低，初始系统音量：$initialVolume")
        } catch (e: Exception) {
            Logger.error(TAG, "获取初始系统音量失败：${e.message}")
            this.initialVolume = 0
        }

        Logger.info(TAG, "开始线性降低音量，持续时间：${durationMs}ms")
        isReducing = true
        volumeReductionJob?.cancel()

        volumeReductionJob = coroutineScope.launch {
            val startTime = System.currentTimeMillis()
            val intervalMs = 100L // 每100ms更新一次音量

            while (isReducing && (System.currentTimeMillis() - startTime) < durationMs) {
                val elapsed = System.currentTimeMillis() - startTime
                // Example: with durationMs 3000, after 1500 ms progress is 0.5 and volume 0.5;
                // steps land about every 100 ms plus listener time.
                val progress = elapsed.toFloat() / durationMs.toFloat()
                // 线性降低音量：从1.0降到0.0
                currentVolume = 1.0f * (1.0f - progress.coerceIn(0f, 1f))

                volumeListener?.invoke(currentVolume)
                Logger.info(TAG, "音量降低进度：${(progress * 100).toInt()}%，当前音量：$currentVolume")
                delay(intervalMs)
            }

            // 确保最终音量为0
            if (isReducing) {
                currentVolume = 0f
                volumeListener?.invoke(currentVolume)
                Logger.info(TAG, "音量降低完成，当前音量：$currentVolume")
            }
            isReducing = false
        }
    }

    /**
     * 停止音量降低
     */
    fun stopVolumeControl() {
        Logger.info(TAG, "停止音量控制")
        volumeReductionJob?.cancel()
        isReducing = false
    }
}
