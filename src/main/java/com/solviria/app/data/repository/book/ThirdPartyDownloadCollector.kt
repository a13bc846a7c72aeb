/*
 * Turns downloader progress events for one third-party book into keyed download-state updates,
 * then imports the file once it arrives. Started sends an analytics event, Downloading publishes
 * byte counts, Failed publishes the downloader's error message, and Completed publishes the file
 * path before requesting the import. The logging threshold is held in a caller-supplied IntRef, so
 * it carries across emissions.
 */
package com.solviria.app.data.repository.book

import android.content.Context
import analytics.ThirdPartyImportAnalytics
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.handler.download.IDownloader.DownloadProgress
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookDownloadState
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookKey
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger
import app.service.ServiceLocator

internal class ThirdPartyDownloadCollector(
    private val params: IBookRepository.ThirdPartyBookDownloadParams,
    private val lastLoggedProgress: Ref.IntRef,
    private val uniqueId: String,
    private val repository: BookRepository,
    val key: ThirdPartyBookKey,
    private val context: Context
) : FlowCollector<IDownloader.DownloadProgress> {
    override suspend fun emit(downloadProgress: DownloadProgress) {
        when (downloadProgress) {
            is DownloadProgress.Waiting -> {
                Logger.i("BookRepository", "downloadThirdPartyBook: Waiting")
            }
            is DownloadProgress.Started -> {
                // Only an analytics event is sent on start, keyed by the requested file type and
                // the source's name; no download state is published until bytes arrive.
                ServiceLocator.get(ThirdPartyImportAnalytics::class.java)
                    .track(params.bookFileType, params.thirdPartySource.sourceName)
            }
            is DownloadProgress.Downloading -> {
                // 计算进度百分比
                val progress = (downloadProgress.downloadedBytes * 100 / downloadProgress.totalBytes).toInt()
                // Logs when progress has risen ten points since the last log or reached 100; for
                // example, with the last log at 40, a value of 49 is skipped, while 50 is logged
                // and becomes the new mark.
                if (progress >= lastLoggedProgress.element + 10 || progress >= 100) {
                    lastLoggedProgress.element = progress
                    Logger.i("BookRepository", "downloadThirdPartyBook: uniqueId=$uniqueId, progress: $progress%")
                }
                // Published on every Downloading event, carrying the raw byte counts rather than
                // the percentage computed above.
                repository.updateThirdPartyBookDownloadStateAndNotify(key, ThirdPartyBookDownloadState.Downloading(
                    downloadedBytes = downloadProgress.downloadedBytes,
                    totalBytes = downloadProgress.totalBytes
                ))
            }
            is DownloadProgress.Failed -> {
                Logger.e("BookRepository", "downloadThirdPartyBook: download failed: uniqueId=$uniqueId, errorMessage=${downloadProgress.errorMessage}")
                repository.updateThirdPartyBookDownloadStateAndNotify(key, ThirdPartyBookDownloadState.DownloadFailed(
                    errorCode = -1,
                    errorMessage = downloadProgress.errorMessage
                ))
            }
            is DownloadProgress.Completed -> {
                val filePath = downloadProgress.filePath
                Logger.i("BookRepository", "downloadThirdPartyBook: download completed: uniqueId=$uniqueId, filePath=$filePath")
                // Success is published before the import is requested, so the keyed state reflects
                // the finished download first.
                repository.updateThirdPartyBookDownloadStateAndNotify(key, ThirdPartyBookDownloadState.DownloadSuccess(filePath = filePath))
                
                // 下载完成后直接调用导入
                Logger.i("BookRepository", "downloadThirdPartyBook: download success, auto import")
                // The key's URL serves as the download URL in the import parameters.
                val sourceUniqueId = key.url
                
                // 构建导入参数
                val firstParams = IBookRepository.ImportBookParams.createThirdPartyParams(
                    context = repository.appContext,
                    thirdPartySource = params.thirdPartySource,
                    filePath = filePath,
                    downloadUrl = sourceUniqueId,
                    title = params.bookTitle,
                    author = params.author,
                    cover = params.cover
                )
                
                val importParamsList = listOf(firstParams)
                // Imports a single-item list through the collector's own context, while the
                // parameters above were built with the repository's appContext.
                repository.importBooks(context, importParamsList)
            }
        }
    }
}
