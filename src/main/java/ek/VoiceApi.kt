package ek

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import retrofit2.http.GET

/** The remote voices the read-aloud panel offers. */
interface VoiceApi {

    @GET("/api/listening/voices")
    suspend fun getVoiceList(): ApiResponse<List<RemoteVoice>>
}
