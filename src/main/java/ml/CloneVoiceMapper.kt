/*
 * Converts cloned voices from the server DTO and from the stored entity into CloneVoice, and from
 * CloneVoice back into an entity. Missing strings become empty, missing timestamps become 0, and
 * status goes through VoiceState.fromCode on the way in and its code on the way out.
 */
package ml

import app.valnetro.model.CloneVoiceEntity
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.api.model.DemoAudio
import com.solviria.feature.valnetro.api.model.VoiceState
import com.solviria.feature.valnetro.impl.data.model.dto.response.CloneVoiceDTO

/** Cloned voices between the server's, the kept and the app's form. */
object CloneVoiceMapper {
    /**
     * The DTO carries at most one demo URL: a null or blank one gives an empty list, any other
     * gives a one-item list.
     */
    fun toCloneVoice(dto: CloneVoiceDTO) = CloneVoice(
        voiceId = dto.voiceId,
        ttsId = dto.ttsId.orEmpty(),
        name = dto.title.orEmpty(),
        language = dto.lang.orEmpty(),
        status = VoiceState.fromCode(dto.status),
        avatar = dto.portrait,
        demoAudioList = listOfNotNull(dto.demoAudioUrl?.takeIf { it.isNotBlank() }?.let { DemoAudio(it) }),
        createdAt = dto.createdAt ?: 0L,
        updatedAt = dto.updatedAt ?: 0L,
    )

    /**
     * The entity keeps the whole demo list; a null list becomes empty.
     */
    fun toCloneVoice(entity: CloneVoiceEntity) = CloneVoice(
        voiceId = entity.voiceId,
        ttsId = entity.ttsId.orEmpty(),
        name = entity.title.orEmpty(),
        language = entity.lang.orEmpty(),
        status = VoiceState.fromCode(entity.status),
        avatar = entity.portrait,
        demoAudioList = entity.demoAudioList.orEmpty(),
        createdAt = entity.createdAt ?: 0L,
        updatedAt = entity.updatedAt ?: 0L,
    )

    /**
     * The fields are written as they stand, so a ttsId that was null when read is stored as an
     * empty string.
     */
    fun toEntity(voice: CloneVoice) = CloneVoiceEntity(
        voiceId = voice.voiceId,
        ttsId = voice.ttsId,
        title = voice.name,
        portrait = voice.avatar,
        demoAudioList = voice.demoAudioList,
        lang = voice.language,
        status = voice.status.code,
        createdAt = voice.createdAt,
        updatedAt = voice.updatedAt,
    )
}
