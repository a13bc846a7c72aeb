package com.solviria.feature.valnetro.impl.data.model.dto.request

/** Starts cloning a voice from an uploaded sample file. */
data class CreateValneTroTaskRequest(val fileId: String, val lang: String? = null, val duration: Long? = null)

/** Keeps the voice a clone task made, under [title]. */
data class SaveCloneVoiceRequest(val voiceId: String, val title: String, val portrait: String? = null)

data class EditCloneVoiceRequest(val voiceId: String, val title: String? = null, val portrait: String? = null)

data class DeleteVoiceRequest(val voiceIds: List<String>)
