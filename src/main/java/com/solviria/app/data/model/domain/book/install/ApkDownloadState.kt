package com.solviria.app.data.model.domain.book.install

/** Where the download of a new app version stands. */
sealed class ApkDownloadState {
    data object Idle : ApkDownloadState()

    /** [progress] is 0..100. */
    data class Downloading(val progress: Int) : ApkDownloadState()

    data class DownloadSuccess(val filePath: String) : ApkDownloadState()

    data class DownloadFailed(val message: String?) : ApkDownloadState()

    data object Canceled : ApkDownloadState()
}
