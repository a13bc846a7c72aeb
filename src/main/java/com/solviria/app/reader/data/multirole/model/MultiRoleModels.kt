package com.solviria.app.reader.data.multirole.model

// How far the server has got finding the book's roles.
enum class MultiRoleParseStatus {
    NOT_ENABLED,
    QUEUED,
    PROCESSING,
    PARTIAL_SUCCESS,
    PARTIAL_RETRY_REQUIRED,
    SUCCESS,
    FAILED;

    companion object {
        // An unknown or missing value means multi-role reading is not on.
        fun fromValue(value: String?): MultiRoleParseStatus =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: NOT_ENABLED
    }
}

/** A book's multi-role state as stored and as the server reports it. */
data class MultiRoleBookState(
    val bookId: String,
    val contentResourceId: String,
    val sharedParseStatus: MultiRoleParseStatus,
    val progressPercent: Int? = null,
    val estimatedRemainingSeconds: Int? = null,
    val updatedAt: Long = 0L,
) {
    val status: MultiRoleParseStatus get() = sharedParseStatus
}

/** The plan chosen for a book; planType NONE means one voice reads. */
data class MultiRoleSelected(
    val planType: MultiRolePlanType,
    val planId: String,
    val updatedAt: Long,
)

enum class MultiRoleVoiceType(val value: String) {
    PUBLIC("public"),
    CLONE("clone");

    companion object {
        fun fromValue(value: String?): MultiRoleVoiceType? =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) || it.name.equals(value, ignoreCase = true) }
    }
}

enum class MultiRoleGender {
    MALE,
    FEMALE,
    UNKNOWN;

    companion object {
        fun fromValue(value: String?): MultiRoleGender = when (value?.trim()?.lowercase()) {
            "male", "m", "1" -> MALE
            "female", "f", "2" -> FEMALE
            else -> UNKNOWN
        }
    }
}

/** MAIN roles show first, MORE are folded under them, OTHER stands apart. */
enum class MultiRoleGroupType {
    MAIN,
    MORE,
    OTHER;

    companion object {
        fun fromValue(value: String?): MultiRoleGroupType =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: OTHER
    }
}

/** A named character, the narrator, or a stand-in voice for nameless men or women. */
enum class MultiRoleRoleItemType {
    ROLE,
    NARRATOR,
    COMMON_MALE,
    COMMON_FEMALE;

    companion object {
        fun fromValue(value: String?): MultiRoleRoleItemType =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: ROLE
    }
}

/** A character of the book and the voice it speaks with. */
data class MultiRoleRoleItem(
    val characterId: String,
    val name: String,
    val desc: String? = null,
    val gender: String = "",
    val itemType: MultiRoleRoleItemType = MultiRoleRoleItemType.ROLE,
    val voiceType: MultiRoleVoiceType? = null,
    val voiceId: String = "",
    val voiceEngine: String? = null,
    val voiceName: String? = null,
    val voiceAvatar: String? = null,
    val classicLines: String? = null,
)

data class MultiRoleRoleGroup(
    val groupType: MultiRoleGroupType,
    val items: List<MultiRoleRoleItem>,
)

/** A line to hear a plan by: [text] spoken by the voice [sourceVoiceId] of [sourceModeCode]. */
data class MultiRolePreviewScript(
    val sourceModeCode: MultiRoleVoiceType,
    val sourceVoiceId: String,
    val sourceEngine: String?,
    val text: String,
) {
    val voiceEngine: String? get() = sourceEngine
}

/** A plan as listed in the voice panel. */
data class MultiRoleVoicePlanSummary(
    val planType: MultiRolePlanType,
    val planId: String,
    val name: String,
    val updatedAt: Long = 0L,
    val previewScripts: List<MultiRolePreviewScript> = emptyList(),
    val ssmlFallbackModelNumber: String? = null,
)

/** The voice model read-aloud falls back to when a passage has no marked-up roles. */
fun MultiRoleVoicePlanSummary.resolveSsmlFallbackModelNumber(): String? =
    ssmlFallbackModelNumber?.takeIf { it.isNotBlank() }

/** A book's plans: the system's SMART plan, the user's own, and which one is chosen. */
data class MultiRoleVoicePlans(
    val smartPlan: MultiRoleVoicePlanSummary?,
    val customPlans: List<MultiRoleVoicePlanSummary>,
    val selected: Selection?,
) {
    data class Selection(val selectedType: MultiRolePlanType, val selectedId: String)

    /** The chosen plan when it is among those listed; NONE and ROLES list none. */
    fun selectedPlanSummary(): MultiRoleVoicePlanSummary? {
        val selection = selected ?: return null
        return when (selection.selectedType) {
            MultiRolePlanType.SMART -> smartPlan?.takeIf { it.planId == selection.selectedId }
            MultiRolePlanType.CUSTOM -> customPlans.firstOrNull { it.planId == selection.selectedId }
            MultiRolePlanType.ROLES, MultiRolePlanType.NONE -> null
        }
    }
}

/** A plan with the roles of the book and their voices. */
data class MultiRoleVoicePlanDetail(
    val planType: MultiRolePlanType,
    val planId: String,
    val planName: String?,
    val roleGroups: List<MultiRoleRoleGroup>,
    val updatedAt: Long = 0L,
)

/** A character bound to a voice, as a plan is saved. */
data class MultiRoleBinding(
    val characterId: String,
    val voiceType: MultiRoleVoiceType?,
    val voiceId: String,
)

data class MultiRoleSsmlResult(
    val ssml: String,
    val planType: MultiRolePlanType?,
    val planId: String?,
)

data class MultiRolePlanMutationResult(
    val planType: MultiRolePlanType,
    val planId: String,
    val planName: String,
    val updatedAt: Long,
)

data class MultiRoleDeletePlanResult(val planId: String, val deleted: Boolean)

/** The plan now selected, with its detail as the server gives it after the change. */
data class MultiRoleSelectionUpdateResult(
    val selectedType: MultiRolePlanType,
    val selectedId: String,
    val detail: MultiRoleVoicePlanDetail?,
)

/** Server settings of the feature: on or off, how many roles a plan holds, free tries. */
data class MultiRoleConfig(
    val enable: Boolean,
    val maxRoleCount: Int,
    val freeTrialCount: Int,
)
