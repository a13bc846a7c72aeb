/*
 * Requests a full URL given at call time instead of a path under the base URL. One call parses
 * ApiResponse domain configs, and the other returns the raw Response for the caller to read.
 */
package app.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.response.DomainConfigsDTO
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

interface DomainConfigApi {

    /**
     * 使用自定义完整 URL 进行请求
     */
    @GET
    suspend fun getDomainConfigs(@Url url: String): ApiResponse<DomainConfigsDTO>

    /**
     * 使用自定义完整 URL 获取原始 ResponseBody，
     * 用于非 ApiResponse 格式的端点
     */
    @GET
    suspend fun fetchRaw(@Url url: String): Response<ResponseBody>
}
