/*
 * Declares the Retrofit calls for reading notes: paged listing per book, editing, adding one or
 * many, deleting, combining, and fetching the notebook list and a note profile. Each is a suspend
 * function that returns an ApiResponse. Edit and delete put the note id into the URL path. The
 * other calls send a JSON body, query parameters, or nothing.
 */
package app.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.note.AddNoteRequest
import com.solviria.app.data.model.dto.request.note.BatchAddNoteRequest
import com.solviria.app.data.model.dto.request.note.CombineNoteRequest
import com.solviria.app.data.model.dto.request.note.EditNoteRequest
import com.solviria.app.data.model.dto.response.note.AddNoteDTO
import com.solviria.app.data.model.dto.response.note.BookWithNoteDTO
import com.solviria.app.data.model.dto.response.note.CombineNoteDTO
import com.solviria.app.data.model.dto.response.note.NoteProfileDTO
import com.solviria.app.data.model.dto.response.note.NotesDTO
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * getNotesPage pages by start time, start id and page size. startTime is nullable, and Retrofit
 * leaves a null query parameter out of the URL, so a call with null sends no startTime at all.
 * addNotesBatch sends a list body and gets a list of AddNoteDTO back.
 */
interface NoteApi {

    /**
     * 笔记分页列表信息
     */
    @GET("/api/reading/notes/page")
    suspend fun getNotesPage(
        @Query("bookId") bookId: String,
        @Query("startTime") startTime: Long?,
        @Query("startId") startId: String,
        @Query("pageSize") pageSize: Int
    ): ApiResponse<NotesDTO>

    /**
     * 笔记信息更新
     */
    @PUT("/api/reading/notes/{noteId}")
    suspend fun editNote(
        @Path("noteId") noteId: String,
        @Body request: EditNoteRequest
    ): ApiResponse<Any>

    /**
     * 获取笔记本列表
     */
    @GET("/api/reading/notebooks")
    suspend fun getNotebooks(): ApiResponse<List<BookWithNoteDTO>>

    /**
     * 添加笔记
     */
    @POST("/api/reading/notes")
    suspend fun addNote(@Body request: AddNoteRequest): ApiResponse<AddNoteDTO>

    /**
     * 批量添加笔记
     */
    @POST("/api/reading/notes/batch")
    suspend fun addNotesBatch(@Body request: List<BatchAddNoteRequest>): ApiResponse<List<AddNoteDTO>>

    /**
     * 删除笔记
     */
    @DELETE("/api/reading/notes/{noteId}")
    suspend fun deleteNote(@Path("noteId") noteId: String): ApiResponse<Any>

    /**
     * 合并笔记
     */
    @POST("/api/reading/notes/combine")
    suspend fun combineNotes(@Body request: CombineNoteRequest): ApiResponse<CombineNoteDTO>

    /**
     * 笔记画像
     */
    @GET("/api/reading/notes/profile")
    suspend fun getNoteProfile(): ApiResponse<NoteProfileDTO>
}
