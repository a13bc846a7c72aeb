/*
 * Runs download tasks under a concurrency cap, holding waiting tasks in a high and a low queue and
 * always taking from the high queue first. submit, cancel and the finish path all take one mutex,
 * so the queues, the running count and the id map change together; the private helpers are only
 * called while that lock is held. Each started task runs in its own coroutine on the given scope.
 * Once its body has begun, the task re-enters the lock through onTaskFinished, which frees its
 * slot and pulls the next waiting task. Tasks are keyed by the request's unique identifier, so a
 * repeat submit returns the task already known instead of queueing a copy.
 */
package com.solviria.app.core.handler.download

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import logging.Logger

/**
 * 下载任务调度器类
 *
 * 负责管理异步下载任务的优先级队列、运行状态及调度流程。
 * 任务按照优先级（HIGH > LOW）排队，并在允许的最大并发数内执行。
 * 同时确保相同唯一标识的任务只执行一次，重复提交时复用已有任务。
 *
 * @param scope 协程作用域，用于启动任务及管理生命周期
 * @param maxConcurrent 最大并发下载任务数
 * @param execute 任务执行逻辑，执行失败时抛出异常
 * @param onTaskFinishedCallback 任务完成（或失败）后的回调
 */
internal class DownloadScheduler(
    private val scope: CoroutineScope,
    private val maxConcurrent: Int,
    private val execute: suspend (IDownloader.DownloadTask) -> Unit,
    private val onTaskFinishedCallback: (IDownloader.DownloadTask) -> Unit
) {
    /** 当前正在运行的任务数 */
    private var runningCount = 0

    /** 保证调度操作的原子性 */
    private val mutex = Mutex()

    /** 高优先级等待队列 */
    private val highQueue = ArrayDeque<IDownloader.DownloadTask>()

    /** 低优先级等待队列 */
    private val lowQueue = ArrayDeque<IDownloader.DownloadTask>()

    /** 所有任务映射表（按 uniqueIdentifier），用于任务状态查询与复用 */
    private val tasksById = ConcurrentHashMap<String, IDownloader.DownloadTask>()

    /**
     * 将任务加入对应的等待队列。
     *
     * 高优先级加入 [highQueue]，低优先级加入 [lowQueue]。
     * 加入后会通知任务状态变为 Waiting。
     */
    private fun enqueue(task: IDownloader.DownloadTask) {
        when (task.priority) {
            IDownloader.DownloadPriority.HIGH -> highQueue.addLast(task)
            IDownloader.DownloadPriority.LOW -> lowQueue.addLast(task)
        }
        Logger.debug(
            TAG,
            "enter waiting queue: id=${task.request.getUniqueIdentifier()} priority=${task.priority}"
        )
        // enqueue is not a suspend function, so the non-suspending tryEmit is used and its result
        // is ignored.
        task.progressFlow.tryEmit(IDownloader.DownloadProgress.Waiting)
    }

    /**
     * 当任务完成（无论成功或失败）后调用。
     *
     * 执行流程：
     * 1. 减少运行计数；
     * 2. 移除映射表中的任务；
     * 3. 调用外部回调；
     * 4. 继续调度下一个任务。
     */
    private suspend fun onTaskFinished(task: IDownloader.DownloadTask) {
        mutex.withLock {
            val id = task.request.getUniqueIdentifier()
            // The slot is freed before scheduleNext runs so the loop can fill it. The two-argument
            // remove on the next line only drops the entry if it still maps to this task, so a
            // newer task submitted under the same id after a cancel stays registered.
            runningCount--
            tasksById.remove(id, task)
            Logger.info(
                TAG,
                "task finished: id=$id running=$runningCount, try schedule next"
            )
            // 回调
            onTaskFinishedCallback(task)
            // Runs inside the same lock, so the next start cannot race with a concurrent submit.
            scheduleNext()
        }
    }

    /**
     * 调度执行下一个任务。
     *
     * 规则：
     * - 仅当运行任务数小于 [maxConcurrent] 时才调度；
     * - 优先执行高优先级队列，其次执行低优先级队列。
     */
    private fun scheduleNext() {
        Logger.debug(
            TAG,
            "schedule check: running=$runningCount / max=$maxConcurrent " +
                "highQueue=${highQueue.size} lowQueue=${lowQueue.size}"
        )

        // For example, with max=2, running=1, high=[A] and low=[B], A starts, running becomes 2
        // and the loop ends while B keeps waiting.
        while (runningCount < maxConcurrent) {
            val task = highQueue.removeFirstOrNull()
                ?: lowQueue.removeFirstOrNull() ?: run {
                Logger.debug(TAG, "no waiting task, schedule stop")
                return
            }
            // startTask raises runningCount, which is what eventually ends this loop.
            startTask(task)
        }
    }

    /**
     * 开始执行一个任务。
     *
     * - 更新任务状态为 RUNNING；
     * - 启动协程并执行任务；
     * - 捕获取消或异常，记录日志后重新抛出；
     * - 完成后统一调用 [onTaskFinished]。
     */
    private fun startTask(task: IDownloader.DownloadTask) {
        val id = task.request.getUniqueIdentifier()
        // The count is raised synchronously, before the coroutine body runs, so the caller's loop
        // already sees the slot as taken.
        runningCount++
        task.state = IDownloader.DownloadTask.State.RUNNING
        Logger.info(
            TAG,
            "start task: id=$id priority=${task.priority} running=$runningCount"
        )
        // The job is stored so cancel can stop a running task.
        task.job = scope.launch {
            try {
                task.progressFlow.emit(IDownloader.DownloadProgress.Started)
                // 执行任务
                execute(task)
            } catch (e: CancellationException) {
                Logger.info(TAG, "task cancelled during execution: id=$id")
                // Rethrowing keeps the coroutine in its cancelled state rather than treating
                // cancellation as a normal finish.
                throw e
            } catch (e: Exception) {
                Logger.error(TAG, "task execution error: id=$id msg=${e.message}")
                throw e
            } finally {
                // Without NonCancellable, a cancelled job could not suspend on the mutex in
                // onTaskFinished, and the slot would never be released.
                withContext(NonCancellable) {
                    onTaskFinished(task)
                }
            }
        }
    }

    /**
     * 将任务从低优先级升级为高优先级。
     *
     * 会将任务从 [lowQueue] 移除，并加入 [highQueue] 头部以优先调度。
     */
    private fun upgradeToHigh(task: IDownloader.DownloadTask) {
        val id = task.request.getUniqueIdentifier()
        // Adding the task at the head places it ahead of high tasks that were already waiting.
        lowQueue.remove(task)
        task.priority = IDownloader.DownloadPriority.HIGH
        highQueue.addFirst(task)
        Logger.info(TAG, "task upgraded & moved to highQueue head: id=$id")
    }

    /**
     * 取消指定唯一标识的任务。
     *
     * 如果任务正在运行，则发送取消信号；
     * 如果任务在等待队列中，则移除。
     * 并更新映射表。
     */
    suspend fun cancel(uniqueId: String) {
        mutex.withLock {
            // An unknown or already finished id returns null here, and nothing else happens.
            val task = tasksById.remove(uniqueId) ?: return
            Logger.info(
                TAG,
                "cancel task: id=$uniqueId state=${task.state}"
            )
            // A running task only gets a cancel signal here; its finally block later frees the
            // slot. A waiting task has no job and is simply dropped from whichever queue holds it.
            task.job?.cancel()
            highQueue.remove(task)
            lowQueue.remove(task)
        }
    }

    /**
     * 提交下载任务。
     *
     * 规则：
     * - 若任务 ID 已存在：
     *   1. 如果旧任务在 WAITING 且新任务优先级更高 → 升级；
     *   2. 其它情况直接复用旧任务；
     * - 若任务 ID 不存在：
     *   加入映射表 + 按优先级入队 + 触发调度。
     */
    suspend fun submit(task: IDownloader.DownloadTask): IDownloader.DownloadTask {
        mutex.withLock {
            val id = task.request.getUniqueIdentifier()
            Logger.debug(TAG, "submit task: id=$id priority=${task.priority}")
            // 已存在相同 key 的 task
            val existing = tasksById[id]
            if (existing != null) {
                // 优先级需要提升
                if (existing.state == IDownloader.DownloadTask.State.WAITING &&
                    existing.priority != IDownloader.DownloadPriority.HIGH &&
                    task.priority == IDownloader.DownloadPriority.HIGH
                ) {
                    Logger.info(
                        TAG,
                        "upgrade priority LOW -> HIGH: id=$id"
                    )
                    upgradeToHigh(existing)
                    return existing
                }
                Logger.debug(
                    TAG,
                    "reuse existing task: id=$id state=${existing.state} priority=${existing.priority}"
                )
                return existing
            }
            // 正常队列调度
            tasksById[id] = task
            enqueue(task)

            Logger.debug(
                TAG,
                "task enqueued: id=$id priority=${task.priority} " +
                    "highQueue=${highQueue.size} lowQueue=${lowQueue.size}"
            )
            // If a slot is free, the new task may start at once, before submit returns.
            scheduleNext()
            return task
        }
    }

    companion object {
        private const val TAG = "DownloadScheduler"
    }
}
