package ek

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.reader.data.model.network.request.RagBuildRequest
import com.solviria.app.reader.data.model.network.response.RagStatusResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The book index the AI answers from: its build status by the book file's md5, and starting a build. */
interface RagApi {

    @GET("/api/reading/rag/status")
    suspend fun getBuildStatus(@Query("md5") md5: String): ApiResponse<RagStatusResponse>

    @POST("/api/reading/rag/build")
    suspend fun startBuild(@Body request: RagBuildRequest): ApiResponse<Any>
}
