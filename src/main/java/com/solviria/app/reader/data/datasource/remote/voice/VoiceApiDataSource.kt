/*
 * Fetches the voice list from VoiceApi and turns the response into a Result, treating code 0 as
 * success and a null list as empty.
 */
package com.solviria.app.reader.data.datasource.remote.voice

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import ek.VoiceApi
import logging.Logger
import network.RetrofitClient

/**
 * 音色API远程数据源
 *
 * 结构：ApiResponse<List<RemoteVoice>> → Result<List<RemoteVoice>>
 */
class VoiceApiDataSource(
    private val retrofitClient: RetrofitClient
) {
    private val apiService: VoiceApi by lazy {
        retrofitClient.create(VoiceApi::class.java)
    }

    suspend fun getVoiceListNew(): Result<List<RemoteVoice>> {
        // There is no dispatcher switch, so the call runs in the caller's coroutine context, and
        // only Exceptions are caught.
        return try {
            val resp = apiService.getVoiceList()
            // A non-zero code becomes Result.Error with only the message, so the server code is
            // dropped.
            if (resp.code == 0) {
                // resp.data 为 List<RemoteVoice>
                Result.Success(resp.data ?: emptyList())
            } else {
                // 使用被包装的 message 作为异常信息
                Result.Error(Exception(resp.message))
            }
        } catch (e: Exception) {
            Logger.logError("VoiceApiDataSource", "getVoiceList: ${e.message}")
            Result.Error(e)
        }
    }
}
