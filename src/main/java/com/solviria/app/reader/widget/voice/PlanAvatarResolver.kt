package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary

/** A plan row's avatar: its voices' pictures, else the default multi-role picture. */
object PlanAvatarResolver {
    fun resolveAvatar(plan: MultiRoleVoicePlanSummary, voices: List<VoiceItem>): VoiceAvatar2 =
        VoiceAvatarFactory.createAvatar(plan, voices) ?: VoiceAvatar2.Resource(R.drawable.img_voice_multi_role_smart_avatar)
}
