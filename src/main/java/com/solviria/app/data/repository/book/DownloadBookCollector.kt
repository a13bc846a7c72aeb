/*
 * Turns downloader progress events for one converted book into repository download-state updates
 * and throttled log lines. Started and Downloading events mark the book as in progress, Failed
 * marks it failed, and Completed records the finished file path; Waiting only logs. The logging
 * threshold lives in a caller-supplied IntRef, so it carries across emissions and is shared with
 * whoever created the collector.
 */
package com.solviria.app.data.repository.book

import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.handler.download.IDownloader.DownloadProgress
import com.solviria.app.data.model.domain.book.download.DownloadState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger

internal class DownloadBookCollector(
    private val repository: BookRepository,
    private val bookId: String,
    private val lastLoggedProgress: Ref.IntRef,
    private val uniqueId: String
) : FlowCollector<IDownloader.DownloadProgress> {
    override suspend fun emit(downloadProgress: DownloadProgress) {
        when (downloadProgress) {
            is DownloadProgress.Waiting -> {
                Logger.i("BookRepository", "downloadBook: Waiting")
            }
            is DownloadProgress.Started -> {
                Logger.i("BookRepository", "downloadBook: Started")
                repository.updateConvertedBookDownloadState(bookId, DownloadState.Progress)
            }
            is DownloadProgress.Downloading -> {
                // Integer division truncates, so 999 of 1,000 bytes yields 99, and 100 appears
                // only once every byte has arrived.
                val progress = (downloadProgress.downloadedBytes * 100 / downloadProgress.totalBytes).toInt()
                // Logs only after a gain of at least ten points or at 100: with the last log at
                // 20, a value of 29 is skipped and 30 is logged and stored.
                if (progress >= lastLoggedProgress.element + 10 || progress >= 100) {
                    lastLoggedProgress.element = progress
                    Logger.i("BookRepository", "downloadBook: uniqueId=$uniqueId, downloadedBytes=${downloadProgress.downloadedBytes}, totalBytes=${downloadProgress.totalBytes}, progress: $progress%")
                }
                // The state update runs on every Downloading event, whether or not the progress
                // line was logged.
                repository.updateConvertedBookDownloadState(bookId, DownloadState.Progress)
            }
            is DownloadProgress.Failed -> {
                Logger.e("BookRepository", "downloadBook: download failed: uniqueId=$uniqueId, errorMessage=${downloadProgress.errorMessage}")
                repository.updateConvertedBookDownloadState(bookId, DownloadState.Failed)
            }
            is DownloadProgress.Completed -> {
                val filePath = downloadProgress.filePath
                Logger.i("BookRepository", "downloadBook: download completed: uniqueId=$uniqueId, filePath=$filePath")
                repository.updateConvertedBookDownloadState(bookId, DownloadState.Completed, filePath)
            }
        }
    }
}
