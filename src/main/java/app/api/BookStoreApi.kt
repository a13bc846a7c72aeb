package app.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.SubmitBookSourceRequest
import com.solviria.app.data.model.dto.response.BookCategoryInfoDTO
import com.solviria.app.data.model.dto.response.BookSourceInfoDTO
import com.solviria.app.data.model.dto.response.RecommendBookInfoDTO
import com.solviria.app.data.model.dto.response.ai.ExamplePromptGroupDTO
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 书店相关 API
 * 包括书库源、分类、推荐书籍等功能
 */
interface BookStoreApi {

    /**
     * 获取书库信息
     */
    @GET("/api/stores")
    suspend fun getStoreInfo(): ApiResponse<BookSourceInfoDTO>

    /**
     * 获取古籍书籍类型列表
     */
    @GET("/api/stores/books/classical/genres")
    suspend fun getClassicalGenres(): ApiResponse<List<BookCategoryInfoDTO>>

    /**
     * 获取指定古籍类型的书籍列表
     * @param pageIndex 页码
     * @param pageSize 每页数量
     * @param categoryId 书籍类型 id
     */
    @GET("/api/stores/books/classical/list")
    suspend fun getClassicalBookList(
        @Query("genreId") categoryId: String,
        @Query("pageIndex") pageIndex: Int,
        @Query("pageSize") pageSize: Int
    ): ApiResponse<List<RecommendBookInfoDTO>>

    /**
     * 获取古籍推荐书籍
     */
    @GET("/api/stores/books/classical/recommendations")
    suspend fun getClassicalRecommendations(): ApiResponse<List<RecommendBookInfoDTO>>

    /**
     * 添加书籍源
     * @param request 书籍源链接内容
     */
    @POST("/api/stores")
    suspend fun submitBookSource(@Body request: SubmitBookSourceRequest): ApiResponse<Any>

    /**
     * 获取 AI 提示词
     */
    @GET("/api/stores/books/aisearch/tips")
    suspend fun getAiSearchTips(): ApiResponse<List<ExamplePromptGroupDTO>>

    /**
     * 获取书籍封面
     * @param title 书名
     */
    @GET("/api/stores/books/coversearch")
    suspend fun getBookCover(@Query("title") title: String): ApiResponse<String>
}
