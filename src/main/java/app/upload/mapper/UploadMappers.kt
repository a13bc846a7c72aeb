/*
 * Converts the upload service's init and commit response DTOs into the app's result types.
 */
package app.upload.mapper

import com.solviria.app.core.handler.upload.model.ChunkUploadStatus
import com.solviria.mid.commonbiz.upload.data.model.dto.response.UploadCommitResponseDTO
import com.solviria.mid.commonbiz.upload.data.model.dto.response.UploadInitResponseDTO
import upload.UploadCommitResult
import upload.UploadInitResult

fun UploadInitResponseDTO.toInitResult(): UploadInitResult {
    return UploadInitResult(
        uploadId = uploadId, currentIndex = currentIndex ?: -1,
        uploadStatus = ChunkUploadStatus.fromValue(uploadStatus)
    )
}

fun UploadCommitResponseDTO.toCommitResult(): UploadCommitResult {
    return UploadCommitResult(fileUrl = fileUrl, fileId = fileId)
}
