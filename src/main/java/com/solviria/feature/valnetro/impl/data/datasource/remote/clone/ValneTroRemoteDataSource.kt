/*
 * Wraps the clone service's HTTP calls as suspend functions that each give back a Result.
 * ValneTroApiSource builds the Retrofit interface once, from the client it is handed, and runs
 * every request through apiCall. It returns apiCall's Result unchanged, except for delete. Delete
 * turns an EmptyData answer into Success(Unit) and passes every other Result through, so callers
 * of delete can test for Success alone.
 */
package com.solviria.feature.valnetro.impl.data.datasource.remote.clone

import com.solviria.app.core.model.Result
import com.solviria.app.core.network.apiCall
import com.solviria.feature.valnetro.impl.data.model.dto.request.CreateValneTroTaskRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.DeleteVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.EditCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.SaveCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.response.CloneVoiceDTO
import network.RetrofitClient
import valnetro.api.ValneTroApi

/** The clone service: it makes a voice from an uploaded sample and keeps the user's voices. */
interface ValneTroRemoteDataSource {
    suspend fun createCloneTask(fileId: String, lang: String? = null, duration: Long? = null): Result<CloneVoiceDTO>
    suspend fun saveCloneVoice(request: SaveCloneVoiceRequest): Result<CloneVoiceDTO>
    suspend fun editCloneVoice(request: EditCloneVoiceRequest): Result<CloneVoiceDTO>
    suspend fun listCloneVoices(): Result<List<CloneVoiceDTO>>
    /**
     * Result<Any> leaves room for the Success(Unit) that delete makes when the server sends
     * nothing back.
     */
    suspend fun deleteVoices(voiceIds: List<String>): Result<Any>
}

class ValneTroApiSource(retrofitClient: RetrofitClient) : ValneTroRemoteDataSource {
    /**
     * Built once per source; every call below goes through this one interface.
     */
    private val api: ValneTroApi = retrofitClient.create(ValneTroApi::class.java)

    /**
     * The file id, language and duration go out together in one CreateValneTroTaskRequest; lang
     * and duration default to null on the interface.
     */
    override suspend fun createCloneTask(fileId: String, lang: String?, duration: Long?) =
        apiCall { api.createCloneVoiceTask(CreateValneTroTaskRequest(fileId, lang, duration)) }

    override suspend fun saveCloneVoice(request: SaveCloneVoiceRequest) = apiCall { api.saveCloneVoice(request) }

    override suspend fun editCloneVoice(request: EditCloneVoiceRequest) = apiCall { api.editCloneVoice(request) }

    override suspend fun listCloneVoices() = apiCall { api.listCloneVoices() }

    /** The server answers a delete with no data: that is a success. */
    override suspend fun deleteVoices(voiceIds: List<String>): Result<Any> =
        when (val result = apiCall { api.deleteVoice(DeleteVoiceRequest(voiceIds)) }) {
            is Result.EmptyData -> Result.Success(Unit)
            else -> result
        }
}
