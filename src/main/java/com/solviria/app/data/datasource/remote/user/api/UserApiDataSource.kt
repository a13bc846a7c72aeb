/*
 * Sends account calls through AccountApiService, each wrapped in apiCall: sign-in, token refresh,
 * profile edits and feedback. Both profile edits use one multipart endpoint, which takes a text
 * nickname part and a file part. Each edit fills the part it changes and leaves the other empty.
 * The token refresh calls send an empty JSON body built by emptyJson.
 */
package com.solviria.app.data.datasource.remote.user.api

import app.api.AccountApiService
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.apiCall
import com.solviria.app.data.model.dto.request.FeedbackRequest
import com.solviria.app.data.model.dto.request.LoginRequest
import com.solviria.app.data.model.dto.request.user.CheckEmailRequest
import com.solviria.app.data.model.dto.request.user.SubmitAttributionsRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

/** The account on the server, through [AccountApiService]. */
class UserApiDataSource(private val api: AccountApiService) {
    /**
     * codeType and token go unchanged into one LoginRequest.
     */
    suspend fun loginWithPlatform(codeType: Int, token: String) = apiCall { api.login(LoginRequest(codeType, token)) }

    suspend fun fetchUserInfo() = apiCall { api.getUserInfo() }

    suspend fun fetchGuestUserInfo() = apiCall { api.getGuestInfo() }

    /**
     * The nonce, timestamp and sign are passed on exactly as the caller made them.
     */
    suspend fun guestLogin(nonce: String, timestamp: Long, sign: String) = apiCall { api.guestLogin(nonce, timestamp, sign) }

    /**
     * The refresh token goes as its own argument beside a "{}" JSON body.
     */
    suspend fun refreshMemberUserToken(refreshToken: String) = apiCall { api.refreshToken(refreshToken, emptyJson()) }

    /**
     * Same shape as the member refresh, against the guest endpoint.
     */
    suspend fun refreshGuestToken(refreshToken: String) = apiCall { api.refreshGuestToken(refreshToken, emptyJson()) }

    suspend fun logout(): Result<Any?> = apiCall { api.logout() }

    suspend fun deleteAccount(): Result<Any> = apiCall { api.deleteUser() }

    /**
     * The nickname goes as plain text, and the file part is named "file" with an empty value.
     */
    suspend fun updateUserName(nickname: String) = apiCall {
        api.updateProfile(nickname.toRequestBody(TEXT), MultipartBody.Part.createFormData("file", ""))
    }

    suspend fun updateUserAvatar(file: File) = apiCall {
        api.updateProfile("".toRequestBody(TEXT), MultipartBody.Part.createFormData("file", file.name, file.asRequestBody(IMAGE)))
    }

    suspend fun checkEmail(email: String) = apiCall { api.checkEmail(CheckEmailRequest(email)) }

    suspend fun badgeCheckIn(): Result<Any?> = apiCall { api.badgeCheckIn() }

    suspend fun feedbacks(email: String, question: String, score: String): Result<Any> =
        apiCall { api.submitFeedback(FeedbackRequest(email, question, score)) }

    suspend fun submitAttributions(reason: String, remark: String): Result<Any> =
        apiCall { api.submitAttributions(SubmitAttributionsRequest(reason, remark)) }

    /**
     * Builds a new "{}" body with the JSON type on each call.
     */
    private fun emptyJson() = "{}".toRequestBody(JSON)

    /**
     * The media types are parsed once, here, and shared by every request.
     */
    private companion object {
        val JSON = "application/json".toMediaType()
        val TEXT = "text/plain".toMediaType()
        val IMAGE = "image/*".toMediaType()
    }
}
