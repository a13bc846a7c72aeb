/*
 * Declares the Retrofit endpoints for bookshelf groups: listing, creating, updating, deleting,
 * moving books into a group and changing group pins. Each is a suspend function, so it can only be
 * called from a coroutine or another suspend function, and each returns the server reply wrapped
 * in ApiResponse.
 */
package app.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.CreateGroupRequest
import com.solviria.app.data.model.dto.request.DeleteGroupRequest
import com.solviria.app.data.model.dto.request.MoveBookToGroupRequest
import com.solviria.app.data.model.dto.request.PinGroupRequest
import com.solviria.app.data.model.dto.request.UpdateGroupRequest
import com.solviria.app.data.model.dto.response.LibraryGroupInfoDTO
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * deleteGroup uses the generic HTTP annotation with hasBody = true because Retrofit's plain DELETE
 * annotation cannot carry a request body. updateGroupPins marks its list JvmSuppressWildcards so
 * Retrofit sees List<PinGroupRequest> rather than a wildcard type.
 */
interface BookGroupApi {

    /**
     * 查询书架所有分组
     */
    @GET("/api/bookshelves/book-group/list")
    suspend fun listGroups(): ApiResponse<List<LibraryGroupInfoDTO>>

    /**
     * 创建书籍分组
     */
    @POST("/api/bookshelves/book-group")
    suspend fun createGroup(@Body request: CreateGroupRequest): ApiResponse<LibraryGroupInfoDTO>

    /**
     * 重命名 / 更新分组
     */
    @PUT("/api/bookshelves/book-group")
    suspend fun updateGroup(@Body request: UpdateGroupRequest): ApiResponse<LibraryGroupInfoDTO>

    /**
     * 删除分组
     */
    @HTTP(method = "DELETE", path = "/api/bookshelves/book-group", hasBody = true)
    suspend fun deleteGroup(@Body request: DeleteGroupRequest): ApiResponse<Any?>

    /**
     * 移动书籍到指定分组
     */
    @POST("/api/bookshelves/book-group/move-books")
    suspend fun moveBooksToGroup(@Body request: MoveBookToGroupRequest): ApiResponse<Any?>

    /**
     * 分组置顶/取消置顶
     */
    @POST("/api/bookshelves/book-group/pin/update")
    suspend fun updateGroupPins(@Body list: @JvmSuppressWildcards List<PinGroupRequest>): ApiResponse<Any?>
}
