/*
 * Runs suspend blocks one at a time, in the order they were submitted, on a single consumer
 * coroutine. Tasks go into an unbounded channel, and the loop started in init runs each one to
 * completion before taking the next. enqueueDeferred and enqueueAndAwait return results or
 * exceptions through a CompletableDeferred, while enqueue discards them.
 */
package com.solviria.app.reader.utils

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

class CoroutineQueue(
    dispatcher: CoroutineDispatcher = Dispatchers.Default
) {

    private val scope = CoroutineScope(dispatcher + SupervisorJob())

    private val taskChannel = Channel<Task<*>>(Channel.UNLIMITED)

    init {
        scope.launch {
            for (task in taskChannel) {
                // supervisorScope makes the loop wait for coroutines the block launches inside it
                // before taking the next task.
                supervisorScope {
                    task.run()
                }
            }
        }
    }

    // 使用 Task 包装器来存储不同类型的任务
    private class Task<T>(
        private val block: suspend () -> T,
        private val deferred: CompletableDeferred<T>? = null
    ) {
        suspend fun run() {
            try {
                val result = block()
                deferred?.complete(result)
            } catch (e: Exception) {
                // A failure reaches the caller only through the deferred; for tasks from enqueue
                // it is dropped.
                deferred?.completeExceptionally(e)
            }
        }
    }

    // 将闭包加入队列，并返回一个 Deferred<T>
    fun <T> enqueueDeferred(block: suspend () -> T): Deferred<T> {
        val deferred = CompletableDeferred<T>()
        val task = Task(block, deferred)
        // On an unlimited channel trySend fails only once the channel is closed, and getOrThrow
        // then throws.
        taskChannel.trySend(task).getOrThrow()
        return deferred
    }

    // 入队并等待 Deferred 的结果
    suspend fun <T> enqueueAndAwait(block: suspend () -> T): T {
        return enqueueDeferred(block).await()
    }

    // 无返回值的任务入队
    fun enqueue(block: suspend () -> Unit) {
        val task = Task(block, null)
        taskChannel.trySend(task).getOrThrow()
    }
}
