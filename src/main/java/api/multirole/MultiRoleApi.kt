/*
 * Declares the Retrofit endpoints for a book's multi-role voice feature: reading and enabling its
 * status, listing and inspecting voice plans, changing the voice selection, generating SSML, and
 * creating, updating or deleting plans. Each call is a suspend function that sends query
 * parameters or a request body and returns an ApiResponse that wraps a response DTO. Voice plans
 * are addressed by contentResourceId, and the detail call also needs planType and planId.
 */
package api.multirole

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.reader.data.multirole.network.request.MultiRoleCreatePlanRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleDeletePlanRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleEnableRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleSelectionUpdateRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleSsmlRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleUpdatePlanRequest
import com.solviria.app.reader.data.multirole.network.response.MultiRoleDeletePlanDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRolePlanMutationDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleSelectionUpdateDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleSsmlDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleStatusDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleVoicePlanDetailDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleVoicePlansDTO
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MultiRoleApi {

    @GET("/api/multi-role/books/status")
    suspend fun getStatus(
        @Query("bookId") bookId: String? = null,
        @Query("contentResourceId") contentResourceId: String? = null
    ): ApiResponse<MultiRoleStatusDTO>

    /**
     * Returns the same status DTO as getStatus, so the caller can take the new state straight from
     * the response.
     */
    @POST("/api/multi-role/books/enable")
    suspend fun enable(
        @Body request: MultiRoleEnableRequest
    ): ApiResponse<MultiRoleStatusDTO>

    @GET("/api/multi-role/books/voice-plans")
    suspend fun getVoicePlans(
        @Query("contentResourceId") contentResourceId: String
    ): ApiResponse<MultiRoleVoicePlansDTO>

    /**
     * All three values are required. A plan is identified by its type together with its id within
     * the content resource.
     */
    @GET("/api/multi-role/books/voice-plan-detail")
    suspend fun getVoicePlanDetail(
        @Query("contentResourceId") contentResourceId: String,
        @Query("planType") planType: String,
        @Query("planId") planId: String
    ): ApiResponse<MultiRoleVoicePlanDetailDTO>

    @POST("/api/multi-role/books/voice-selection/update")
    suspend fun updateVoiceSelection(
        @Body request: MultiRoleSelectionUpdateRequest
    ): ApiResponse<MultiRoleSelectionUpdateDTO>

    @POST("/api/multi-role/books/ssml")
    suspend fun generateSsml(
        @Body request: MultiRoleSsmlRequest
    ): ApiResponse<MultiRoleSsmlDTO>

    /**
     * Create and update share MultiRolePlanMutationDTO as their response type.
     */
    @POST("/api/multi-role/books/voice-plan/create")
    suspend fun createVoicePlan(
        @Body request: MultiRoleCreatePlanRequest
    ): ApiResponse<MultiRolePlanMutationDTO>

    @POST("/api/multi-role/books/voice-plan/update")
    suspend fun updateVoicePlan(
        @Body request: MultiRoleUpdatePlanRequest
    ): ApiResponse<MultiRolePlanMutationDTO>

    /**
     * Unlike create and update, delete returns its own DTO type.
     */
    @POST("/api/multi-role/books/voice-plan/delete")
    suspend fun deleteVoicePlan(
        @Body request: MultiRoleDeletePlanRequest
    ): ApiResponse<MultiRoleDeletePlanDTO>
}
