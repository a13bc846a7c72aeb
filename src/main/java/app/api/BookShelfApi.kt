package app.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.AddBookMetadataRequest
import com.solviria.app.data.model.dto.request.AddBookRequest
import com.solviria.app.data.model.dto.request.BindBookFileRequest
import com.solviria.app.data.model.dto.request.CustomizationRequest
import com.solviria.app.data.model.dto.request.DeletePreCheckRequest
import com.solviria.app.data.model.dto.request.PinBookRequest
import com.solviria.app.data.model.dto.request.QueryRecommendCoverRequest
import com.solviria.app.data.model.dto.request.RenameBookRequest
import com.solviria.app.data.model.dto.request.SelectCoverRequest
import com.solviria.app.data.model.dto.response.BookDTO
import com.solviria.app.data.model.dto.response.CustomizationDTO
import com.solviria.app.data.model.dto.response.DeletePreCheckDto
import com.solviria.app.data.model.dto.response.RecommendCoverDTO
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 书架相关 API
 * 包括书籍管理、封面管理、自定义信息等功能
 */
interface BookShelfApi {

    /**
     * 获取所有书籍信息
     */
    @GET("/api/bookshelves/books")
    suspend fun getBooks(): ApiResponse<List<BookDTO>>

    /**
     * 根据 id 获取书籍信息
     * @param bookId 书籍 ID
     */
    @GET("/api/bookshelves/books/{bookId}")
    suspend fun getBook(@Path("bookId") bookId: String): ApiResponse<BookDTO>


    /**
     * 添加新书籍
     * @param request 添加书籍请求
     */
    @POST("/api/bookshelves/books")
    suspend fun addBooks(@Body request: AddBookRequest): ApiResponse<List<BookDTO>>

    /**
     * 添加书籍元数据
     * @param request 批量添加书籍元数据列表
     */
    @POST("/api/bookshelves/books/metadata")
    suspend fun addBookMetadata(@Body request: List<AddBookMetadataRequest>): ApiResponse<List<BookDTO>>

    /**
     * 绑定书籍文件
     * @param request 绑定书籍文件请求
     */
    @POST("/api/bookshelves/books/file")
    suspend fun bindBookFile(@Body request: BindBookFileRequest): ApiResponse<BookDTO>

    /**
     * 书籍重命名
     * @param request 重命名书籍请求
     */
    @POST("/api/bookshelves/books/rename")
    suspend fun renameBook(@Body request: RenameBookRequest): ApiResponse<Any>

    /**
     * 删除一本或多本书籍
     * @param bookIdList 待删除书籍 Id
     */
    @HTTP(method = "DELETE", path = "/api/bookshelves/books", hasBody = true)
    suspend fun deleteBooks(@Body bookIdList: List<String>): ApiResponse<Any>

    /**
     * 删除前预检查
     * @param request 删除预检查请求
     */
    @POST("/api/bookshelves/books/pre-check")
    suspend fun preCheckDelete(@Body request: DeletePreCheckRequest): ApiResponse<DeletePreCheckDto>

    /**
     * 获取书籍自定义信息
     * @param bookId 书籍 ID
     * @param key 自定义信息键
     */
    @GET("/api/bookshelves/books/customizations")
    suspend fun getCustomizations(
        @Query("bookId") bookId: String,
        @Query("key") key: String
    ): ApiResponse<List<CustomizationDTO>>

    /**
     * 更新书籍自定义信息
     * @param request 自定义信息请求
     */
    @POST("/api/bookshelves/books/customizations")
    suspend fun updateCustomizations(@Body request: CustomizationRequest): ApiResponse<Any>

    /**
     * 书籍置顶
     * @param bookList 设置置顶的书籍列表
     */
    @POST("/api/bookshelves/books/pin/update")
    suspend fun pinBook(@Body bookList: List<PinBookRequest>): ApiResponse<Any>

    /**
     * 查询推荐封面
     * @param request 查询推荐封面请求
     */
    @POST("/api/bookshelves/books/cover/recommendations/query")
    suspend fun queryRecommendCovers(@Body request: QueryRecommendCoverRequest): ApiResponse<RecommendCoverDTO>

    /**
     * 选择书籍封面
     * @param request 选择书籍封面请求
     */
    @POST("/api/bookshelves/books/cover/select")
    suspend fun selectCover(@Body request: SelectCoverRequest): ApiResponse<Any>

    /**
     * 转换书籍
     * @param bookIdList 待转换书籍 id
     */
    @POST("/api/bookshelves/books/convert")
    suspend fun convertBooks(@Body bookIdList: List<String>): ApiResponse<Any>

    /**
     * 上传封面
     * @param bookId 书籍 ID
     * @param file 封面文件
     */
    @Multipart
    @POST("/api/bookshelves/books/cover/upload")
    suspend fun uploadCover(
        @Part("bookId") bookId: RequestBody,
        @Part file: MultipartBody.Part
    ): ApiResponse<Any>
}
