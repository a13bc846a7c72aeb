package com.solviria.app.data.model.domain.book.download

/** A book file's download; [stateCode] is how it is stored. */
sealed class DownloadState(val stateCode: Int) {
    data object Idle : DownloadState(0)
    data object Progress : DownloadState(1)
    data object Completed : DownloadState(3)
    data object Failed : DownloadState(4)

    companion object {
        /** A download cut off by a restart reads back as Idle. */
        fun fromCode(code: Int): DownloadState = when (code) {
            3 -> Completed
            4, 5 -> Failed
            else -> Idle
        }
    }
}
