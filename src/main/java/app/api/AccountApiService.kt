/*
 * Declares the account, guest, feedback and attribution HTTP endpoints as suspend functions that
 * Retrofit implements, each returning its payload wrapped in ApiResponse. Every path starts with a
 * slash, so Retrofit resolves it against the host of the base URL and drops any path the base URL
 * has. User and guest sessions are separate: each has its own login, info and token-refresh calls,
 * and the two refresh calls carry their refresh token in different headers.
 */
package app.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.FeedbackRequest
import com.solviria.app.data.model.dto.request.LoginRequest
import com.solviria.app.data.model.dto.request.user.CheckEmailRequest
import com.solviria.app.data.model.dto.request.user.SubmitAttributionsRequest
import com.solviria.app.data.model.dto.response.GuestLoginInfoDTO
import com.solviria.app.data.model.dto.response.GuestRefreshTokenResponseDTO
import com.solviria.app.data.model.dto.response.GuestUserInfoDTO
import com.solviria.app.data.model.dto.response.LoginInfoDTO
import com.solviria.app.data.model.dto.response.RefreshTokenResponseDTO
import com.solviria.app.data.model.dto.response.UserInfoDTO
import com.solviria.app.data.model.dto.response.user.CheckEmailResultDTO
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface AccountApiService {

    @POST("/api/users/login")
    suspend fun login(@Body loginRequest: LoginRequest): ApiResponse<LoginInfoDTO>

    @GET("/api/users")
    suspend fun getUserInfo(): ApiResponse<UserInfoDTO>


    /**
     * The file part has no name in its annotation, so the MultipartBody.Part passed in must carry
     * its own form-data name. The nickname goes as a separate named part.
     */
    @Multipart
    @POST("/api/users/profile/update")
    suspend fun updateProfile(
        @Part("nickname") nickName: RequestBody,
        @Part file: MultipartBody.Part
    ): ApiResponse<UserInfoDTO>


    /**
     * The refresh token travels in the x-refresh-token header, and the caller still supplies a
     * request body.
     */
    @POST("/api/users/tokens")
    suspend fun refreshToken(@Header("x-refresh-token") refreshToken: String, @Body requestBody: RequestBody): ApiResponse<RefreshTokenResponseDTO>

    @FormUrlEncoded
    @POST("/api/users/logout")
    suspend fun logout(@Field("placeholder") placeholder: String = "placeholder"): ApiResponse<Any?>

    @GET("/api/guests")
    suspend fun getGuestInfo(): ApiResponse<GuestUserInfoDTO>

    @POST("/api/campaigns/medals/checkIn")
    suspend fun badgeCheckIn(): ApiResponse<Any?>

    @DELETE("/api/users")
    suspend fun deleteUser(): ApiResponse<Any>


    @POST("/api/users/email/check")
    suspend fun checkEmail(@Body request: CheckEmailRequest): ApiResponse<CheckEmailResultDTO>

    /**
     * The nonce, timestamp and signature go in the query string of this POST, not in a body.
     */
    @POST("/api/guests/login")
    suspend fun guestLogin(
        @Query("nonceStr") nonceStr: String,
        @Query("timestamp") timestamp: Long,
        @Query("sign") sign: String
    ): ApiResponse<GuestLoginInfoDTO>

    /**
     * Same shape as the user refresh call, but the token goes in the x-g-refresh-token header.
     */
    @POST("/api/guests/tokens")
    suspend fun refreshGuestToken(
        @Header("x-g-refresh-token") refreshToken: String,
        @Body requestBody: RequestBody
    ): ApiResponse<GuestRefreshTokenResponseDTO>


    @POST("/api/users/feedbacks")
    suspend fun submitFeedback(@Body request: FeedbackRequest): ApiResponse<Any>

    @POST("/api/growth/attributions")
    suspend fun submitAttributions(@Body request: SubmitAttributionsRequest): ApiResponse<Any>
}
