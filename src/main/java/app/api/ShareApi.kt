package app.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.share.AddShareBooksRequest
import com.solviria.app.data.model.dto.request.share.CreateShareBooksRequest
import com.solviria.app.data.model.dto.request.share.SensitiveBookRequest
import com.solviria.app.data.model.dto.response.BookDTO
import com.solviria.app.data.model.dto.response.share.SensitiveBookDto
import com.solviria.app.data.model.dto.response.share.ShareDTO
import com.solviria.app.data.model.dto.response.share.ShareDetailDTO
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 分享相关 API
 * 包括分享书籍、分享详情、敏感词检测等功能
 */
interface ShareApi {

    /**
     * 分享书籍
     * @param request 分享书籍请求参数
     */
    @POST("/api/share/create")
    suspend fun createShare(@Body request: CreateShareBooksRequest): ApiResponse<ShareDTO>

    /**
     * 获取分享详情
     * @param shareId 分享 ID
     */
    @GET("/api/share/detail")
    suspend fun getShareDetail(@Query("shareId") shareId: String): ApiResponse<ShareDetailDTO>

    /**
     * 分享书籍添加到书架
     * @param request 请求参数
     */
    @POST("/api/share/addToShelf")
    suspend fun addShareBooksToShelf(@Body request: AddShareBooksRequest): ApiResponse<List<BookDTO>>

    /**
     * 敏感词检测
     * @param books 待检测书籍列表
     */
    @POST("/api/sensitive/check")
    suspend fun sensitiveCheck(@Body books: List<SensitiveBookRequest>): ApiResponse<List<SensitiveBookDto>>
}
