/*
 * Uploads a batch of reading-progress records with one PUT to the v2 records endpoint.
 */
package app.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.UpdateReadingRecordsRequest
import retrofit2.http.Body
import retrofit2.http.PUT

interface ReadingRecordApi {

    /**
     * 提交批量阅读进度
     */
    @PUT("/api/reading/v2/records")
    suspend fun updateRecords(@Body request: UpdateReadingRecordsRequest): ApiResponse<Any>
}
