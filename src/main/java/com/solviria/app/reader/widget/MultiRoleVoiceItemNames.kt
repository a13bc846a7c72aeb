package com.solviria.app.reader.widget

import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.widget.voice.VoiceAvatar2

/** A [MultiRoleVoiceItem] from the names the voice panel uses (named arguments only, hence the order); a custom plan's row has the more menu. */
fun MultiRoleVoiceItem(
    name: String,
    planType: MultiRolePlanType?,
    planId: String?,
    iconUrl: VoiceAvatar2,
    isSelected: Boolean,
    isCustom: Boolean,
): MultiRoleVoiceItem = MultiRoleVoiceItem(planType, planId, name, iconUrl, isSelected, showMore = isCustom)
