package selection

import com.solviria.app.reader.data.multirole.model.MultiRolePlanType

// What read-aloud speaks with: one voice, a multi-role plan, or nothing yet.
sealed class TtsSelection {
    object None : TtsSelection()

    data class Voice(val voiceId: String) : TtsSelection()

    data class Plan(val planType: MultiRolePlanType, val planId: String, val name: String) : TtsSelection()
}
