/*
 * Holds a clone voice's ids, name, portrait, demo audio list, language, status and timestamps.
 * Every field except voiceId may be null.
 */
package app.valnetro.model

import com.solviria.feature.valnetro.api.model.DemoAudio

data class CloneVoiceEntity(
    val voiceId: String,
    // 音色id
    val ttsId: String?,
    // 音色名字
    val title: String?,
    val portrait: String?,
    // 试听音频列表
    val demoAudioList: List<DemoAudio>?,
    // 语言
    val lang: String?,
    // 音色状态
    val status: Int?,
    val createdAt: Long?,
    val updatedAt: Long?
) {
    companion object
}
