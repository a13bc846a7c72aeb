package com.solviria.mid.commonbiz.upload.data.model.dto.response

/** The stored file once every chunk is in. */
data class UploadCommitResponseDTO(
    val fileUrl: String,
    val fileId: String,
)
