/*
 * States of fetching a third-party book's file: idle, cancel, byte progress, failure with code and
 * message, or a saved path.
 */
package com.solviria.app.data.model.domain.book.thirdparty

/** Download of a third-party book file before it is imported. */
sealed class ThirdPartyBookDownloadState {
    data object Idle : ThirdPartyBookDownloadState()
    data object Canceled : ThirdPartyBookDownloadState()
    /**
     * Progress comes as byte counts, not a percentage.
     */
    data class Downloading(val downloadedBytes: Long, val totalBytes: Long) : ThirdPartyBookDownloadState()
    data class DownloadFailed(val errorCode: Int, val errorMessage: String) : ThirdPartyBookDownloadState()
    data class DownloadSuccess(val filePath: String) : ThirdPartyBookDownloadState()
}
