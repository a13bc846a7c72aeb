package com.solviria.app.core.handler.upload.model

/** Where the server stands with an upload's chunks. */
enum class ChunkUploadStatus(val value: Int) {
    NotStarted(0), Uploading(1), Completed(2);

    companion object {
        fun fromValue(value: Int?): ChunkUploadStatus = entries.firstOrNull { it.value == value } ?: NotStarted
    }
}
