package gl

import app.valnetro.model.CloneVoiceEntity
import kotlinx.coroutines.flow.Flow

/** The user's cloned voices as the device keeps them. */
interface CloneVoiceDao {
    fun observeAll(): Flow<List<CloneVoiceEntity>>
    suspend fun getAll(): List<CloneVoiceEntity>
    suspend fun get(voiceId: String): CloneVoiceEntity?
    suspend fun upsert(entity: CloneVoiceEntity)
    /** Drops every kept voice and keeps [entities] instead. */
    suspend fun replaceAll(entities: List<CloneVoiceEntity>)
    suspend fun delete(voiceId: String)
}
