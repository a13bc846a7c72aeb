package com.solviria.app.core.handler.upload

import fileutil.FileNameUtils

/** One file to upload in chunks of [chunkSize] bytes; [uuid] names it so a broken upload resumes. */
data class UploadRequest(
    val uuid: String,
    val filePath: String,
    val fileName: String,
    val fileExtension: String,
    val fileSize: Long,
    val bizId: String,
    val chunkSize: Long,
    val totalChunks: Int,
) {
    companion object {
        /** Null when the size or chunk size gives no chunks. */
        fun create(
            uuid: String, filePath: String, fileName: String, fileExtension: String,
            fileSize: Long, bizId: String, chunkSize: Long,
        ): UploadRequest? {
            val chunks = FileNameUtils.calculateChunkCount(fileSize, chunkSize) ?: return null
            return UploadRequest(uuid, filePath, fileName, fileExtension, fileSize, bizId, chunkSize, chunks.toInt())
        }
    }
}
