package com.solviria.feature.valnetro.data.datasource.local.db

import com.solviria.feature.valnetro.api.model.CloneVoice
import gl.CloneVoiceDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ml.CloneVoiceMapper

/** The cloned voices kept on the device. */
interface ValneTroLocalDataSource {
    fun observeCloneVoices(): Flow<List<CloneVoice>>
    suspend fun getCloneVoice(voiceId: String): CloneVoice?
    suspend fun saveCloneVoice(voice: CloneVoice)
    suspend fun replaceCloneVoices(voices: List<CloneVoice>)
    suspend fun deleteCloneVoice(voiceId: String)
}

/** Keeps them in the app database through [getDao], read anew on every call (the database changes with the user). */
class ValneTroDatabaseSource(private val getDao: () -> CloneVoiceDao) : ValneTroLocalDataSource {
    override fun observeCloneVoices(): Flow<List<CloneVoice>> =
        getDao().observeAll().map { list -> list.map(CloneVoiceMapper::toCloneVoice) }

    override suspend fun getCloneVoice(voiceId: String): CloneVoice? = getDao().get(voiceId)?.let(CloneVoiceMapper::toCloneVoice)

    override suspend fun saveCloneVoice(voice: CloneVoice) = getDao().upsert(CloneVoiceMapper.toEntity(voice))

    override suspend fun replaceCloneVoices(voices: List<CloneVoice>) = getDao().replaceAll(voices.map(CloneVoiceMapper::toEntity))

    override suspend fun deleteCloneVoice(voiceId: String) = getDao().delete(voiceId)
}
