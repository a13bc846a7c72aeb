package com.solviria.app.data.datasource.remote.search

import app.api.BookStoreApi
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.apiCall
import com.solviria.app.data.model.dto.request.SubmitBookSourceRequest
import com.solviria.app.data.model.dto.response.BookSourceInfoDTO
import com.solviria.app.data.model.dto.response.ai.ExamplePromptGroupDTO

/** The store's search side on the server, through [BookStoreApi]. */
class SearchBookApiSource(private val api: BookStoreApi) {
    suspend fun getStoreInfo(): Result<BookSourceInfoDTO> = apiCall { api.getStoreInfo() }

    /** [content] is the user's choice of sources as the server takes it. */
    suspend fun submitBookSource(content: String): Result<Any> = apiCall { api.submitBookSource(SubmitBookSourceRequest(content)) }

    suspend fun getAiSearchTips(): Result<List<ExamplePromptGroupDTO>> = apiCall { api.getAiSearchTips() }

    suspend fun getBookCover(title: String): Result<String?> = apiCall { api.getBookCover(title) }
}
