/*
 * Sends questions about a quoted passage to the book's AI index and keeps the reader's
 * conversation rows in memory. askNow builds the API from Reader's Retrofit client on each call
 * and maps the ApiResponse into a Result. ask stores that result in answerFlow, while sendQuestion
 * turns it into AI rows in conversationState instead. Row ids come from the nextId counter, which
 * is shared by user and AI rows. Scroll requests go out on a SharedFlow.
 */
package com.solviria.app.reader.usecase

import com.solviria.app.core.model.Result
import com.solviria.app.core.network.ApiResponse
import com.solviria.app.reader.Reader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update
import com.solviria.data.model.conversation.ConversationMessageType
import conversation.ConversationUiState
import ok.RagState
import tk.ConversationMessage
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
        // Without a client, no request is made and the result is an Error.
        val client = Reader.getRetrofitClient() ?: return Result.Error(IllegalStateException("no client"))
        return try {
            val response = client.create(AskApi::class.java).ask(AskRequest(bookId, question, quote))
            val data = response.data
            // A non-zero code gives Failed even when data is present. Only code 0 with non-null
            // data gives Success; code 0 with null data gives EmptyData.
            when {
                response.code != 0 -> Result.Failed(response.code, response.message)
                data == null -> Result.EmptyData()
                else -> Result.Success(data)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so cancelling answerJob ends the coroutine instead of
            // turning into an Error row.
            throw e
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    private val conversation = MutableStateFlow(ConversationUiState())

    /** The rows of this reading session's conversation. */
    val conversationState: StateFlow<ConversationUiState> = conversation.asStateFlow()

    /**
     * tryEmit never suspends. Once 8 events are waiting on a slow collector, further ones are
     * dropped.
     */
    private val scrollEvents = MutableSharedFlow<ScrollToBottomEvent>(extraBufferCapacity = 8)
    val scrollToBottomEvents: SharedFlow<ScrollToBottomEvent> = scrollEvents.asSharedFlow()

    private var answerJob: Job? = null
    private var draftInput = ""
    private var nextId = 1L
    var ragState: RagState = RagState.RagIdleState
        private set

    /** The conversation lives with the reader; the server keeps no older pages of it. */
    val hasMorePages: Boolean get() = false

    suspend fun loadHistory() {
        // Nothing is loaded; this only jumps to the bottom without animation.
        scrollEvents.emit(ScrollToBottomEvent(smooth = false, forceScroll = true))
    }

    suspend fun loadMore() = Unit

    fun getDraftInput(): String = draftInput

    fun saveDraftInput(text: String) {
        draftInput = text
    }

    fun updateRagState(state: RagState) {
        ragState = state
    }

    /** Adds [message], or puts it in place of the row with its id. */
    fun addMessage(message: ConversationMessage) {
        // A row with the same id is replaced in its place, keeping the order; a new id is
        // appended. For example, adding id 3 to [1, 3] replaces the second row.
        conversation.update { state ->
            val index = state.messages.indexOfFirst { it.id == message.id }
            val rows = state.messages.toMutableList()
            if (index >= 0) rows[index] = message else rows.add(message)
            state.copy(messages = rows)
        }
        scrollEvents.tryEmit(ScrollToBottomEvent())
    }

    fun removeMessage(id: Long) {
        conversation.update { state -> state.copy(messages = state.messages.filter { it.id != id }) }
    }

    /** Shows [question] and asks the book's index; the answer (or why there is none) follows as a row. */
    fun sendQuestion(bookId: String, ragState: RagState, question: String, quote: String?) {
        updateRagState(ragState)
        addMessage(ConversationMessage(nextId++, ConversationMessageType.USER, System.currentTimeMillis(), content = question))
        // Cancelling the earlier job drops its pending AI row, since the cancellation is rethrown
        // before that row is added.
        answerJob?.cancel()
        conversation.update { it.copy(isAnswering = true) }
        answerJob = scope.launch {
            // Success gives the answer, Failed gives the server's message and Error gives the
            // exception's message. Any other result, such as EmptyData, gives null, which becomes
            // an empty AI row.
            val text = when (val result = askNow(bookId, question, quote.orEmpty())) {
                is Result.Success -> result.data.answer
                is Result.Failed -> result.errorMsg
                is Result.Error -> result.exception.message
                else -> null
            }
            addMessage(ConversationMessage(nextId++, ConversationMessageType.AI, System.currentTimeMillis(), content = text.orEmpty()))
            conversation.update { it.copy(isAnswering = false) }
        }
    }

    fun stopAnswering() {
        // No AI row is added for the cancelled question.
        answerJob?.cancel()
        conversation.update { it.copy(isAnswering = false) }
    }

    fun refreshConversation() {
        // Nothing is refetched; this only forces a scroll to the bottom.
        scrollEvents.tryEmit(ScrollToBottomEvent(forceScroll = true))
    }
}
