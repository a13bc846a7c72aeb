/*
 * Maps the reader's chosen plan or voice to one TtsSelection, and a non-null plan always wins over
 * any voice item.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import selection.TtsSelection

/**
 * 当前真正的 TTS 选择：有选中方案用方案，没有才回落到单声线。
 */
internal fun activeTtsSelection(
    voiceItem: VoiceItem?,
    selectedPlan: MultiRoleVoicePlanSummary?,
): TtsSelection = when {
    selectedPlan != null -> TtsSelection.Plan(
        planType = selectedPlan.planType,
        planId = selectedPlan.planId,
        name = selectedPlan.name,
    )
    // Any other voice item kind, or null, yields None.
    voiceItem is VoiceItem.BaseVoiceItem -> TtsSelection.Voice(voiceId = voiceItem.voiceId)
    else -> TtsSelection.None
}
