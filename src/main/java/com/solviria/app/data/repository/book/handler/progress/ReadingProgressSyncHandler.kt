/*
 * Batches reading-progress updates per book and reports them to the remote book API. Each update
 * goes to a per-book controller keyed by book ID. The controller keeps only the newest progress
 * and restarts a debounce timer on each update. A separate max-interval timer forces a report
 * during continuous reading. Syncs run on a shared background scope, and only a successful upload
 * of the still-latest progress clears the pending value.
 */
package com.solviria.app.data.repository.book.handler.progress

import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.remote.book.api.BookApiDataSource
import com.solviria.app.data.model.domain.book.ReadProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext
import logging.Logger

/**
 * 阅读进度同步 Handler 实现。
 *
 * 每本书独立的 [BookSyncController]，管理该书的防抖/持久协程与同步状态。
 * 收到新更新时重置该书的防抖计时；超过 [maxIntervalMillis] 已持续未同步则立即同步一次。
 *
 * @param bookApiDataSource 远程 API，用于上报
 * @param debounceMillis 防抖停顿阈值，默认 5000ms
 * @param maxIntervalMillis 最大同步间隔（防长时间阅读不上报），默认 30s
 */
class ReadingProgressSyncHandler(
    private val bookApiDataSource: BookApiDataSource,
    private val debounceMillis: Long = 5_000,
    private val maxIntervalMillis: Long = 30_000,
) : IReadingProgressSyncHandler {

    /**
     * The SupervisorJob keeps one failed sync coroutine from cancelling the other books'
     * coroutines.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * One controller per book ID, created on first update; entries are removed only by clear().
     */
    private val syncMap = LinkedHashMap<String, BookSyncController>()

    /**
     * Cancels each controller's timers and discards unsent progress; a later update for the same
     * book builds a fresh controller.
     */
    override fun clear() {
        Logger.d(TAG, "clear")
        for (controller in syncMap.values) {
            controller.clear()
        }
        syncMap.clear()
    }

    /**
     * Launches an immediate sync per controller; a book with no pending progress returns early in
     * syncNow without calling the API.
     */
    override fun forceSyncAll() {
        Logger.d(TAG, "forceSyncAll")
        for (controller in syncMap.values) {
            controller.forceSyncNow()
        }
    }

    override fun updateReadingProgress(progress: ReadingProgress) {
        val controller = syncMap.getOrPut(progress.bookId) {
            BookSyncController(bookId = progress.bookId)
        }
        controller.onProgressChanged(progress)
    }

    /**
     * 单本书的同步控制器。
     *
     * 持有该书的防抖 Job、最大间隔 Job、最新进度和同步状态。
     */
    private inner class BookSyncController(
        val bookId: String,
    ) {
        /**
         * Restarted on every update; fires after debounceMillis of silence.
         */
        private var debounceJob: Job? = null

        /**
         * Ensures a report at most maxIntervalMillis after a burst of updates begins.
         */
        private var maxIntervalJob: Job? = null

        /**
         * Pending progress not yet confirmed as synced; null means nothing to send.
         */
        private var latestProgress: ReadingProgress? = null

        /** 记录最新进度，并重新安排防抖同步与最大间隔同步。 */
        @Synchronized
        fun onProgressChanged(progress: ReadingProgress) {
            latestProgress = progress

            // Cancelling before relaunching restarts the wait: with 5000 ms, updates at 0, 3 s and
            // 6 s give one sync at about 11 s.
            debounceJob?.cancel()
            debounceJob = scope.launch {
                // 1) 防抖：进度停止变化后等待 debounceMillis 再同步
                delay(debounceMillis)
                // 进入同步阶段，取消最大间隔兜底
                synchronized(this@BookSyncController) {
                    // Stops the max-interval timer so the same progress is not reported twice.
                    maxIntervalJob?.cancel()
                    maxIntervalJob = null
                }
                syncNow()
            }

            // 2) 最大间隔兜底：首次进入或上一轮已结束时，启动定时同步
            //    每 maxIntervalMillis 强制同步一次，保证进度上报时效性
            if (maxIntervalJob == null || maxIntervalJob!!.isCompleted) {
                // Launched only when no timer is active, so updates every 2 s never let the
                // debounce fire, and the sync happens 30 s after the first update.
                maxIntervalJob = scope.launch {
                    delay(maxIntervalMillis)
                    syncNow()
                }
            }
        }

        /**
         * Pending progress is dropped, so a sync that is already running finds nothing left to
         * send.
         */
        fun clear() {
            Logger.d(TAG, "[$bookId] clear")
            debounceJob?.cancel()
            maxIntervalJob?.cancel()
            latestProgress = null
        }

        /**
         * Cancels both timers so the immediate sync is not followed by a duplicate timed one.
         */
        fun forceSyncNow() {
            Logger.d(TAG, "[$bookId] forceSyncNow")
            debounceJob?.cancel()
            maxIntervalJob?.cancel()
            scope.launch {
                syncNow()
            }
        }

        /**
         * 执行实际上报。
         *
         * 调用后会判断 [latestProgress] 是否与触发时一致：若期间有新进度到来，
         * 那轮防抖会继续接管，避免把"已被替换的旧值"标记为已同步。
         */
        private suspend fun syncNow() {
            // Reads only the newest value, so a burst of updates produces one upload.
            val progress = latestProgress ?: return
            try {
                val readProgress = ReadingProgressUtils.parseToReadProgress(progress.locatorJsonString)
                val result = bookApiDataSource.updateReadProgress(
                    id = bookId,
                    readProgress = readProgress.progress.toString(),
                    fullCfi = readProgress.fullCfi,
                    lastReadAt = progress.lastReadAt,
                )
                if (result is Result.Success) {
                    // 只有当最新进度仍是本次捕获的值时，才清空（表示无新进度，无需再同步）
                    synchronized(this@BookSyncController) {
                        // Data-class equality; a newer update during the request stays pending for
                        // the next timer.
                        if (latestProgress == progress) {
                            latestProgress = null
                        }
                    }
                } else {
                    // Failure leaves latestProgress set, so the next trigger retries it.
                    Logger.w(TAG, "[$bookId] sync failed: $result")
                }
            } catch (e: Exception) {
                Logger.w(TAG, "[$bookId] sync exception: ${e.message}")
            } finally {
                // 若当前协程就是记录中的 Job，则清除引用
                synchronized(this@BookSyncController) {
                    // coroutineContext[Job] is the running coroutine; a forceSyncNow coroutine
                    // matches neither field.
                    if (debounceJob == coroutineContext[Job]) {
                        debounceJob = null
                    }
                    if (maxIntervalJob == coroutineContext[Job]) {
                        maxIntervalJob = null
                    }
                }
            }
        }

    }

    companion object {
        private const val TAG = "ReadingProgressSyncHandler"
    }
}
