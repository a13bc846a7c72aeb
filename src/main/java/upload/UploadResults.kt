package upload

import com.solviria.app.core.handler.upload.model.ChunkUploadStatus

/** An upload started or resumed: chunks after [currentIndex] are still to send. */
data class UploadInitResult(val uploadId: String, val currentIndex: Int, val uploadStatus: ChunkUploadStatus)

data class UploadCommitResult(val fileUrl: String, val fileId: String)
