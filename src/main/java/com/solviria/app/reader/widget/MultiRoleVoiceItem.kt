/*
 * Immutable row model for one voice choice, with an optional plan type and id, a title, an avatar,
 * and selected and showMore flags; toString labels it MultiRoleDialogueVoiceItem.
 */
package com.solviria.app.reader.widget

import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.widget.voice.VoiceAvatar2

data class MultiRoleVoiceItem(
    val planType: MultiRolePlanType? = null,
    val planId: String? = null,
    val title: String,
    val avatar: VoiceAvatar2,
    val selected: Boolean,
    val showMore: Boolean,
) {
    override fun toString(): String =
        "MultiRoleDialogueVoiceItem(planType=$planType, planId=$planId, title=$title, avatar=$avatar, selected=$selected, showMore=$showMore)"
}
