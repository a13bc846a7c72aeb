package com.solviria.app.reader.usecase

import com.solviria.app.core.model.Result
import com.solviria.app.core.network.ApiResponse
import com.solviria.app.reader.Reader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.http.Body
import retrofit2.http.POST

/** The reader's AI conversation: asks the book's AI index a question about a quoted passage. */
class AiConversationUseCase(private val scope: CoroutineScope) {

    data class AskRequest(val bookId: String, val question: String, val quote: String)

    data class Answer(val answer: String = "", val passages: List<String> = emptyList())

    interface AskApi {
        @POST("/api/reading/rag/ask")
        suspend fun ask(@Body request: AskRequest): ApiResponse<Answer>
    }

    private val answerState = MutableStateFlow<Result<Answer>?>(null)

    /** The last answer; null until a question was asked. */
    val answerFlow: StateFlow<Result<Answer>?> = answerState.asStateFlow()

    fun ask(bookId: String, question: String, quote: String = "") {
        scope.launch { answerState.value = askNow(bookId, question, quote) }
    }

    suspend fun askNow(bookId: String, question: String, quote: String = ""): Result<Answer> {
        val client = Reader.getRetrofitClient() ?: return Result.Error(IllegalStateException("no client"))
        return try {
            val response = client.create(AskApi::class.java).ask(AskRequest(bookId, question, quote))
            val data = response.data
            when {
                response.code != 0 -> Result.Failed(response.code, response.message)
                data == null -> Result.EmptyData()
                else -> Result.Success(data)
            }
        } catch (e: Exception) {
            Result.Error(e)
        }
    }
}
