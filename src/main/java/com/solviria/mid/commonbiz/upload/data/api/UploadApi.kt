/*
 * Retrofit POST calls of a chunked upload. FileUploadBus sends them in order: init once, chunk per
 * missing chunk, commit once. Each returns ApiResponse, which apiCall turns into a Result.
 */
package com.solviria.mid.commonbiz.upload.data.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.mid.commonbiz.upload.data.model.dto.request.UploadChunkRequest
import com.solviria.mid.commonbiz.upload.data.model.dto.request.UploadCommitRequest
import com.solviria.mid.commonbiz.upload.data.model.dto.request.UploadInitRequest
import com.solviria.mid.commonbiz.upload.data.model.dto.response.UploadCommitResponseDTO
import com.solviria.mid.commonbiz.upload.data.model.dto.response.UploadInitResponseDTO
import retrofit2.http.Body
import retrofit2.http.POST

/** The file service's chunked upload: start (or resume), send chunks, commit. */
interface UploadApi {
    /**
     * Answers the uploadId and the last chunk index held, so an upload can resume.
     */
    @POST("/api/files/upload/init")
    suspend fun init(@Body request: UploadInitRequest): ApiResponse<UploadInitResponseDTO>

    /**
     * The body is not read; FileUploadBus only checks that the call succeeded.
     */
    @POST("/api/files/upload/chunk")
    suspend fun chunk(@Body request: UploadChunkRequest): ApiResponse<Any>

    /**
     * Sent after every chunk is in, or directly when init reports Completed.
     */
    @POST("/api/files/upload/commit")
    suspend fun commit(@Body request: UploadCommitRequest): ApiResponse<UploadCommitResponseDTO>
}
