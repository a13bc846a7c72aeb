package com.solviria.mid.commonbiz.upload.data.model.dto.response

/** The server's answer to an upload's start: its id, the last chunk it holds and the upload's status. */
data class UploadInitResponseDTO(
    val uploadId: String,
    val currentIndex: Int? = null,
    val uploadStatus: Int? = null,
)
