/*
 * Runs submitted OCR actions one at a time on a single background coroutine, ordered by priority.
 * submit adds a task to a locked priority queue and signals the worker, which polls, runs the
 * action and completes the task's deferred with its value or exception. Handles can cancel or
 * re-prioritize a task only while it is still queued; once polled, it runs to completion.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import java.util.PriorityQueue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal object PdfOcrTaskArbiter {
    internal enum class Priority(val value: Int) {
        TTS_BLOCKING(0),
        VIEWPORT_CURRENT(1),
        TTS_PREFETCH(2),
        VIEWPORT_FORWARD(3),
        VIEWPORT_BACKWARD(4),
        SUPPORT_SAMPLE(5),
    }

    private val lock = Any()
    /**
     * Conflated, so many signals collapse into one wakeup; this is enough because the worker
     * re-polls the whole queue after each receive.
     */
    private val signal = Channel<Unit>(Channel.CONFLATED)
    /**
     * A lower priority value runs first, and equal priorities run in submission order via the
     * sequence.
     */
    private val queue = PriorityQueue<Task>(
        compareBy<Task>({ it.priority.value }, { it.sequence })
    )
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Only read and incremented under lock, giving each task a distinct, increasing tiebreak.
     */
    private var sequence: Long = 0

    internal class Task
    internal constructor(
        val owner: Any,
        var priority: Priority,
        val sequence: Long,
        val action: suspend () -> Any?,
        val result: CompletableDeferred<Any?> = CompletableDeferred(),
    )

    internal class Handle<T : Any?> internal constructor(
        private val task: Task,
    ) {
        public fun cancel() {
            cancelTask(task)
        }

        // The cast holds because submit only builds tasks whose action returns T.
        public val result: CompletableDeferred<T> get() = @Suppress("UNCHECKED_CAST") (task.result as CompletableDeferred<T>)

        public fun setPriority(priority: Priority) {
            requeueTask(task, priority)
        }
    }

    init {
        // Runs queued tasks one at a time, waiting for a signal when the queue is empty.
        scope.launch {
            while(isActive) {
                val task = synchronized(lock) { queue.poll() }
                if (task == null) {
                    signal.receive()
                } else {
                    try {
                        // The action runs outside the lock, so other threads can submit, cancel or
                        // requeue while it executes.
                        task.result.complete(task.action())
                    } catch (e: Throwable) {
                        task.result.completeExceptionally(e)
                    }
                }
            }
        }
    }

    private fun cancelTask(task: Task) {
        synchronized(lock) {
            // Cancels only a task still in the queue; a task already polled by the worker is left
            // running.
            if (queue.remove(task)) {
                task.result.cancel()
            }
        }
    }

    private fun requeueTask(task: Task, priority: Priority) {
        synchronized(lock) {
            // The priority is changed only while the task is out of the heap, since mutating a key
            // in place would break the queue's ordering. The original sequence is kept, so the
            // task keeps its submission rank among tasks of the new priority.
            if (queue.remove(task)) {
                task.priority = priority
                queue.add(task)
                signal.trySend(Unit)
            }
        }
    }

    private fun cancelIfOwnedBy(owner: Any, task: Task): Boolean =
        (task.owner === owner).also { owned ->
            if (owned) task.result.cancel()
        }

    public fun cancelOwnedTasks(owner: Any) {
        synchronized(lock) {
            // The predicate cancels each owned task's result as a side effect before it is
            // removed.
            queue.removeIf { cancelIfOwnedBy(owner, it) }
        }
    }

    public fun <T : Any> submit(
        owner: Any,
        priority: Priority,
        action: suspend () -> T,
    ): Handle<T> {
        val task = synchronized(lock) {
            // A TTS_BLOCKING task submitted after two VIEWPORT_FORWARD tasks still runs before
            // both.
            Task(owner, priority, sequence++, { action() }).also(queue::add)
        }
        signal.trySend(Unit)
        return Handle(task)
    }
}
