package com.solviria.feature.valnetro.api.model

/** A voice the user cloned from a recording: its tts id reads aloud once it is NORMAL. */
data class CloneVoice(
    val voiceId: String,
    val ttsId: String,
    val name: String,
    val language: String,
    val status: VoiceState,
    val avatar: String? = null,
    val demoAudioList: List<DemoAudio> = emptyList(),
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
)

/** A sample of a cloned voice to listen to. */
data class DemoAudio(
    val url: String,
    val text: String? = null,
    val duration: Long? = null,
)
