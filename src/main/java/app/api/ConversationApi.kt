/*
 * Sends a vote on a reading chat conversation to the server with a single POST call.
 */
package app.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.aiconversation.ConversationVoteRequest
import retrofit2.http.Body
import retrofit2.http.POST

interface ConversationApi {

    @POST("/api/reading/chats/vote")
    suspend fun voteConversation(@Body request: ConversationVoteRequest): ApiResponse<Any>
}
