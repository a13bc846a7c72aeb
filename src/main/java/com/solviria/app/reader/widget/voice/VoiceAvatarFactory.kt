package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary

/** Builds a plan's avatar from the pictures of the voices its preview lines are spoken with. */
object VoiceAvatarFactory {
    private const val MAX_IMAGES = 4

    /** Null when none of the plan's voices is in [voices] with a picture. */
    fun createAvatar(plan: MultiRoleVoicePlanSummary, voices: List<VoiceItem>): VoiceAvatar2? {
        val baseVoices = voices.filterIsInstance<VoiceItem.BaseVoiceItem>()
        val images = plan.previewScripts.mapNotNull { script ->
            baseVoices.firstOrNull { it.voiceId == script.sourceVoiceId }?.remoteAvatarUrl?.takeIf { it.isNotBlank() }
        }.distinct().take(MAX_IMAGES)
        return if (images.isEmpty()) null else VoiceAvatar2.Composite(images)
    }
}
