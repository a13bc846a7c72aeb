/*
 * Reports an upload's course: start, chunk progress, success with the file's id and url, or
 * failure with its exception.
 */
package com.solviria.app.core.handler.upload

/** An upload's course, as [com.solviria.mid.commonbiz.upload.FileUploadBus] reports it. */
sealed class UploadState {
    data object Started : UploadState()

    data class Progress(val uploadedChunks: Int, val totalChunks: Int) : UploadState() {
        /**
         * Integer division rounds down: 3 of 8 chunks gives 37; zero total chunks counts as 100.
         */
        val percent: Int get() = if (totalChunks == 0) 100 else uploadedChunks * 100 / totalChunks
    }

    data class Succeeded(val fileId: String, val fileUrl: String) : UploadState()

    data class Failed(val exception: Throwable) : UploadState()
}
