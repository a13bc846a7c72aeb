package com.solviria.app.data.model.domain.book.download

/** A book file's download; [stateCode] is how it is stored. */
sealed class DownloadState(val stateCode: Int) {
    data object Idle : DownloadState(0)
    data class Progress(val progress: Int) : DownloadState(1)
    data object Downloading : DownloadState(2)
    data object Completed : DownloadState(3)
    data object Failed : DownloadState(4)
    data class Error(val message: String?) : DownloadState(5)

    companion object {
        /** Progress and Error carry data that is not stored; they read back as Idle and Failed. */
        fun fromCode(code: Int): DownloadState = when (code) {
            2 -> Downloading
            3 -> Completed
            4, 5 -> Failed
            else -> Idle
        }
    }
}
