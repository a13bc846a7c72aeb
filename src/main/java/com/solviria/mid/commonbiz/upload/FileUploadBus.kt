/*
 * Runs a resumable chunked upload as a cold Flow of UploadState on the IO dispatcher. init tells
 * how far the server already got, and the file is read from that point one chunk at a time. Each
 * chunk is Base64-encoded and posted, then commit returns the file id and URL. answer turns each
 * Result into its data or throws, so any failed step lands in the single catch and ends the flow
 * with Failed.
 */
package com.solviria.mid.commonbiz.upload

import android.util.Base64
import app.upload.mapper.toCommitResult
import app.upload.mapper.toInitResult
import com.solviria.app.core.handler.upload.UploadRequest
import com.solviria.app.core.handler.upload.UploadState
import com.solviria.app.core.handler.upload.model.ChunkUploadStatus
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.apiCall
import com.solviria.mid.commonbiz.upload.data.api.UploadApi
import com.solviria.mid.commonbiz.upload.data.model.dto.request.UploadChunkRequest
import com.solviria.mid.commonbiz.upload.data.model.dto.request.UploadCommitRequest
import com.solviria.mid.commonbiz.upload.data.model.dto.request.UploadInitRequest
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Uploads files in chunks through [api]: starts or resumes the upload, sends the chunks the server
 * lacks, then commits. Any failure ends the flow with [UploadState.Failed].
 */
class FileUploadBus(private val api: UploadApi) {

    fun upload(request: UploadRequest): Flow<UploadState> = flow {
        emit(UploadState.Started)
        try {
            val init = answer(apiCall {
                api.init(
                    UploadInitRequest(
                        request.uuid, request.fileName, request.fileExtension, request.fileSize,
                        request.chunkSize, request.totalChunks, request.bizId,
                    )
                )
            }).toInitResult()
            // When the server reports Completed, no chunk is read and only commit is sent.
            if (init.uploadStatus != ChunkUploadStatus.Completed) {
                RandomAccessFile(request.filePath, "r").use { file ->
                    for (index in init.currentIndex + 1 until request.totalChunks) {
                        val start = index * request.chunkSize
                        // The last chunk is shorter: fileSize 10000, chunkSize 4096, index 2 gives
                        // start 8192 and 1808 bytes. start is a Long, as chunkSize is.
                        val bytes = ByteArray(minOf(request.chunkSize, request.fileSize - start).toInt())
                        file.seek(start)
                        // Throws if the file is shorter than fileSize; that ends the flow as
                        // Failed.
                        file.readFully(bytes)
                        val data = Base64.encodeToString(bytes, Base64.NO_WRAP)
                        answer(apiCall { api.chunk(UploadChunkRequest(init.uploadId, index, data)) })
                        // Counts chunks done, so a resumed upload starts above zero, e.g. 4 of 5.
                        emit(UploadState.Progress(index + 1, request.totalChunks))
                    }
                }
            }
            val commit = answer(apiCall { api.commit(UploadCommitRequest(init.uploadId)) }).toCommitResult()
            emit(UploadState.Succeeded(commit.fileId, commit.fileUrl))
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Rethrown because CancellationException is an Exception and would otherwise be
            // reported as Failed instead of cancelling the flow.
            throw e
        } catch (e: Exception) {
            emit(UploadState.Failed(e))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Failed and unknown results become IOException, Error rethrows its own exception, and
     * EmptyData yields Unit.
     */
    private fun <T> answer(result: Result<T>): T = when (result) {
        is Result.Success -> result.data
        is Result.EmptyData -> @Suppress("UNCHECKED_CAST") (Unit as T)
        is Result.Failed -> throw IOException("upload failed: ${result.errorCode} ${result.errorMsg}")
        is Result.Error -> throw result.exception
        else -> throw IOException("upload failed: $result")
    }
}
