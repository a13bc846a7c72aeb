/*
 * Declares the downloader contract and its data: a request's parameters and priority, the progress
 * events a download reports, and the task object carrying a request's state and progress flow
 * between the downloader and its scheduler.
 */
package com.solviria.app.core.handler.download

import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Downloads files by url into a folder, one task per identifier, queued by priority. */
interface IDownloader {
    fun download(params: DownloadParams): Flow<DownloadProgress>

    /** Cancels every task of [downloadType]. */
    fun cancel(downloadType: String)

    data class DownloadParams(
        val identifier: String,
        val url: String,
        val targetDirectory: File,
        val targetFileName: String,
        val isDownloadImmediately: Boolean = false,
        val retryCount: Int = 0,
        val downloadType: String = "",
        val priority: DownloadPriority = DownloadPriority.LOW,
    ) {
        // Only the identifier keys a task, so two requests sharing it but differing in url share
        // one entry in HttpDownloader's task map.
        fun getUniqueIdentifier(): String = identifier
    }

    enum class DownloadPriority { HIGH, LOW }

    /**
     * Completed and Failed are the final events; HttpDownloader's relay stops after either.
     */
    sealed class DownloadProgress {
        data object Waiting : DownloadProgress()
        data object Started : DownloadProgress()
        data class Downloading(val downloadedBytes: Long, val totalBytes: Long) : DownloadProgress()
        data class Failed(val errorMessage: String) : DownloadProgress()
        data class Completed(val filePath: String) : DownloadProgress()
    }

    class DownloadTask(val request: DownloadParams, var priority: DownloadPriority) {
        enum class State { WAITING, RUNNING }

        var state: State = State.WAITING
        var job: Job? = null
        /**
         * replay = 1 gives a late collector the latest event at once; the 64 extra slots let
         * emitters run ahead of slow collectors before emit suspends.
         */
        val progressFlow = MutableSharedFlow<DownloadProgress>(replay = 1, extraBufferCapacity = 64)
    }
}
