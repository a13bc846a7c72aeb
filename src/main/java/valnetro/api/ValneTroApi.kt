package valnetro.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.feature.valnetro.impl.data.model.dto.request.CreateValneTroTaskRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.DeleteVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.EditCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.SaveCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.response.CloneVoiceDTO
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * 音色克隆 API
 */
interface ValneTroApi {

    /**
     * 创建音色克隆任务
     */
    @POST("/api/listening/voices/clones/tasks")
    suspend fun createCloneVoiceTask(
        @Body body: CreateValneTroTaskRequest
    ): ApiResponse<CloneVoiceDTO>

    /**
     * 保存音色卡片
     */
    @POST("/api/listening/voices/clones")
    suspend fun saveCloneVoice(
        @Body body: SaveCloneVoiceRequest
    ): ApiResponse<CloneVoiceDTO>

    /**
     * 编辑音色卡片
     */
    @PUT("/api/listening/voices/clones")
    suspend fun editCloneVoice(
        @Body body: EditCloneVoiceRequest
    ): ApiResponse<CloneVoiceDTO>

    /**
     * 查询音色卡片列表
     */
    @GET("/api/listening/voices/clones/list")
    suspend fun listCloneVoices(): ApiResponse<List<CloneVoiceDTO>>

    /**
     * 删除音色卡片
     */
    @HTTP(method = "DELETE", path = "/api/listening/voices/clones", hasBody = true)
    suspend fun deleteVoice(
        @Body body: DeleteVoiceRequest
    ): ApiResponse<Any>
}
