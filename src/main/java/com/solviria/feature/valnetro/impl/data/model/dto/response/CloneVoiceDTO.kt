package com.solviria.feature.valnetro.impl.data.model.dto.response

/** A cloned voice as the server keeps it (the fields of CloneVoiceEntity). */
data class CloneVoiceDTO(
    val voiceId: String,
    val ttsId: String? = null,
    val title: String? = null,
    val portrait: String? = null,
    val demoAudioUrl: String? = null,
    val lang: String? = null,
    val status: Int? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
)
