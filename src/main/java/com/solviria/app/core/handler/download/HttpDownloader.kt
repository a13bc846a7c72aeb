/*
 * Downloads files over HTTP and hands each caller a flow of its task's progress. download builds a
 * task, subscribes to its progress flow, then submits it to DownloadScheduler; if the scheduler
 * returns a task already holding that identifier, the caller follows that task instead. The
 * scheduler runs execute, which retries fetch up to the request's retryCount. fetch streams the
 * body into a ".part" file, emitting Downloading after each read, and renames it to the target.
 * The tasks map, keyed by identifier, is read by cancel and pruned by the lambda given to the
 * scheduler.
 */
package com.solviria.app.core.handler.download

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ensureActive

/** [IDownloader] over HttpURLConnection, scheduled by [DownloadScheduler]. */
class HttpDownloader(maxConcurrent: Int) : IDownloader {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tasks = ConcurrentHashMap<String, IDownloader.DownloadTask>()
    /**
     * remove(key, value) drops the entry only while it still maps to this same task, so an older
     * task ending cannot remove a newer one stored under the same identifier.
     */
    private val scheduler = DownloadScheduler(scope, maxConcurrent, ::execute) { tasks.remove(it.request.getUniqueIdentifier(), it) }

    override fun download(params: IDownloader.DownloadParams): Flow<IDownloader.DownloadProgress> = channelFlow {
        val fresh = IDownloader.DownloadTask(params, params.priority)
        val subscribed = CompletableDeferred<Unit>()
        // A new task's events are collected from before it is scheduled, so none is missed.
        val relay = launch { relay(fresh.progressFlow.onSubscription { subscribed.complete(Unit) }) }
        // Without this wait, submit could start execute and emit before the relay subscribes, and
        // the replay of one would keep only the latest event.
        subscribed.await()
        val task = scheduler.submit(fresh)
        tasks[params.getUniqueIdentifier()] = task
        // submit may return an existing task for this identifier; the fresh task's relay is
        // dropped and the caller follows the existing flow, whose replay hands over its latest
        // event first.
        if (task !== fresh) {
            relay.cancel()
            relay(task.progressFlow)
        }
    }

    /** Sends [events] on, up to and including the task's last event. */
    private suspend fun ProducerScope<IDownloader.DownloadProgress>.relay(events: Flow<IDownloader.DownloadProgress>) =
        events.transformWhile {
            // The final event is emitted before the predicate returns false, so the caller still
            // receives Completed or Failed, and then the channelFlow ends.
            emit(it)
            it !is IDownloader.DownloadProgress.Completed && it !is IDownloader.DownloadProgress.Failed
        }.collect { send(it) }

    override fun cancel(downloadType: String) {
        // The ids are taken from the map at call time; the scheduler's suspending cancel runs
        // later on the IO scope.
        val ids = tasks.values.filter { it.request.downloadType == downloadType }.map { it.request.getUniqueIdentifier() }
        scope.launch { ids.forEach { scheduler.cancel(it) } }
    }

    private suspend fun execute(task: IDownloader.DownloadTask) {
        val params = task.request
        var attempt = 0
        while (true) {
            try {
                val file = fetch(task)
                task.progressFlow.emit(IDownloader.DownloadProgress.Completed(file.absolutePath))
                return
            } catch (e: java.io.IOException) {
                // attempt is compared before it is incremented: with retryCount 2, the first two
                // failures retry and the third emits Failed, so there are at most retryCount + 1
                // fetches. Only IOException is retried.
                if (attempt++ >= params.retryCount) {
                    task.progressFlow.emit(IDownloader.DownloadProgress.Failed(e.message ?: e.toString()))
                    return
                }
            }
        }
    }

    private suspend fun fetch(task: IDownloader.DownloadTask): File = withContext(Dispatchers.IO) {
        val params = task.request
        params.targetDirectory.mkdirs()
        val target = File(params.targetDirectory, params.targetFileName)
        val part = File(target.path + ".part")
        val connection = URL(params.url).openConnection() as HttpURLConnection
        try {
            // A non-2xx code is raised as an IOException, so execute retries it like a network
            // error.
            if (connection.responseCode !in 200..299) throw java.io.IOException("HTTP ${connection.responseCode}")
            val total = connection.contentLengthLong
            var done = 0L
            connection.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        // Lets cancelling the task's coroutine stop the copy between reads.
                        ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        // With no length from the server (contentLengthLong is -1), total is
                        // reported as the bytes so far, e.g. Downloading(32768, 32768).
                        task.progressFlow.emit(IDownloader.DownloadProgress.Downloading(done, if (total > 0) total else done))
                    }
                }
            }
            // The bytes reach the target name only through the rename, so an unfinished download
            // never sits there; a failed rename is retried like any IO error.
            if (!part.renameTo(target)) throw java.io.IOException("rename failed: $target")
            target
        } finally {
            connection.disconnect()
        }
    }
}
