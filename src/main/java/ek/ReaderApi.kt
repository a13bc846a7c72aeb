/*
 * Retrofit endpoints of the reader that list the server's fonts and post a reader's error report;
 * both suspend and wrap their answer in ApiResponse.
 */
package ek

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.reader.data.model.network.response.FontConfigItem
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** The reader's own endpoints: server fonts and error reports. */
interface ReaderApi {

    @GET("/api/reader/fonts")
    suspend fun getFontConfigs(): ApiResponse<List<FontConfigItem>>

    @POST("/api/reader/error-reports")
    suspend fun submitErrorReport(@Body request: ErrorReportRequest): ApiResponse<Any?>
}
