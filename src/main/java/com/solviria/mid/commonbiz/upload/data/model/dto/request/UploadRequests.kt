/*
 * Request bodies of the upload calls; the uploadId from init ties each chunk and the commit to one
 * upload.
 */
package com.solviria.mid.commonbiz.upload.data.model.dto.request

/**
 * Sizes are in bytes.
 */
data class UploadInitRequest(
    val uuid: String,
    val fileName: String,
    val fileExtension: String,
    val fileSize: Long,
    val chunkSize: Long,
    val totalChunks: Int,
    val bizId: String,
)

/** One chunk, its bytes in Base64. */
data class UploadChunkRequest(val uploadId: String, val index: Int, val data: String)

data class UploadCommitRequest(val uploadId: String)
