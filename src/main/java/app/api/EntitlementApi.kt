/*
 * Queries entitlements for the codes passed in one codes query string. The reply is a list.
 */
package app.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.response.EntitlementDTO
import retrofit2.http.GET
import retrofit2.http.Query

interface EntitlementApi {

    @GET("/api/entitlements")
    suspend fun getEntitlements(@Query("codes") codes: String): ApiResponse<List<EntitlementDTO>>
}
