/*
 * Thin wrappers that build request bodies and pass each call through apiCall, several declaring a
 * Result return. They keep no state and need no order between calls. Shelf calls go to
 * BookShelfApi, and reading progress goes to ReadingRecordApi.
 */
package com.solviria.app.data.datasource.remote.book.api

import app.api.BookShelfApi
import app.api.ReadingRecordApi
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.apiCall
import com.solviria.app.data.model.dto.request.AddBookRequest
import com.solviria.app.data.model.dto.request.CustomizationRequest
import com.solviria.app.data.model.dto.request.DeletePreCheckRequest
import com.solviria.app.data.model.dto.request.PinBookRequest
import com.solviria.app.data.model.dto.request.QueryRecommendCoverRequest
import com.solviria.app.data.model.dto.request.RenameBookRequest
import com.solviria.app.data.model.dto.request.SelectCoverRequest
import com.solviria.app.data.model.dto.request.UpdateReadingRecordsRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

/** The shelf on the server, through [BookShelfApi], and reading progress through [ReadingRecordApi]. */
class BookApiDataSource(private val api: BookShelfApi, private val recordApi: ReadingRecordApi) {
    suspend fun fetchBookList() = apiCall { api.getBooks() }

    /**
     * Makes the same request as getBookDetail.
     */
    suspend fun getBookInfo(bookId: String) = apiCall { api.getBook(bookId) }

    suspend fun getBookDetail(bookId: String) = apiCall { api.getBook(bookId) }

    suspend fun addBook(request: AddBookRequest) = apiCall { api.addBooks(request) }

    /**
     * A null author is passed into the request as is.
     */
    suspend fun renameBook(bookId: String, name: String, author: String?): Result<Any> =
        apiCall { api.renameBook(RenameBookRequest(bookId, name, author)) }

    /**
     * The id list goes to the API as given, while deletePreCheck wraps it in a request object.
     */
    suspend fun deleteBooks(bookIds: List<String>): Result<Any> = apiCall { api.deleteBooks(bookIds) }

    suspend fun deletePreCheck(bookIds: List<String>) = apiCall { api.preCheckDelete(DeletePreCheckRequest(bookIds)) }

    /** The keys go as one comma-separated value. */
    suspend fun getCustomizations(bookId: String, keys: List<String>) =
        apiCall { api.getCustomizations(bookId, keys.joinToString(",")) }

    suspend fun updateCustomizations(request: CustomizationRequest): Result<Any> = apiCall { api.updateCustomizations(request) }

    /**
     * Takes a list, so several books can be pinned or unpinned in one call.
     */
    suspend fun pinBook(request: List<PinBookRequest>): Result<Any> = apiCall { api.pinBook(request) }

    suspend fun queryRecommendCover(request: QueryRecommendCoverRequest) = apiCall { api.queryRecommendCovers(request) }

    /**
     * The cover source, candidate id and book id are wrapped into one SelectCoverRequest.
     */
    suspend fun selectCover(bookId: String, coverSource: String, candidateId: String): Result<Any> =
        apiCall { api.selectCover(SelectCoverRequest(bookId, coverSource, candidateId)) }

    suspend fun markBooksConverting(bookIds: List<String>): Result<Any> = apiCall { api.convertBooks(bookIds) }

    suspend fun uploadCover(bookId: String, file: File): Result<Any> = apiCall {
        api.uploadCover(
            bookId.toRequestBody("text/plain".toMediaType()),
            MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("image/*".toMediaType())),
        )
    }

    suspend fun updateReadProgress(id: String, readProgress: String, fullCfi: String?, lastReadAt: Long): Result<Any> =
        apiCall {
            // A single progress record is sent inside a one-item list; fullCfi may be null.
            recordApi.updateRecords(
                UpdateReadingRecordsRequest(listOf(UpdateReadingRecordsRequest.ReadingRecordRequest(id, readProgress, fullCfi, lastReadAt)))
            )
        }
}
