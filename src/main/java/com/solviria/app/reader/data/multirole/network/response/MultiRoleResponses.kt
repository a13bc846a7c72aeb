package com.solviria.app.reader.data.multirole.network.response

/** A book's multi-role state: whether its characters are ready and which plan is selected. */
data class MultiRoleStatusDTO(
    val bookId: String? = null,
    val contentResourceId: String? = null,
    val status: String? = null,
    val progress: Int? = null,
    val selectedType: String? = null,
    val selectedId: String? = null,
)

/** A plan as listed: system plans and the user's own. */
data class MultiRoleVoicePlanDTO(
    val planType: String,
    val planId: String,
    val planName: String? = null,
    val updatedAt: Long? = null,
)

data class MultiRoleVoicePlansDTO(
    val plans: List<MultiRoleVoicePlanDTO>? = null,
    val selectedType: String? = null,
    val selectedId: String? = null,
)

/** A character of the book and the voice it is bound to. */
data class MultiRoleRoleDTO(
    val characterId: String,
    val name: String? = null,
    val gender: String? = null,
    val voiceType: String? = null,
    val voiceId: String? = null,
)

data class MultiRoleVoicePlanDetailDTO(
    val planType: String,
    val planId: String,
    val planName: String? = null,
    val roles: List<MultiRoleRoleDTO>? = null,
)

data class MultiRoleSelectionUpdateDTO(val selectedType: String, val selectedId: String)

/** A passage marked up with the plan's voices. */
data class MultiRoleSsmlDTO(val ssml: String, val planType: String? = null, val planId: String? = null)

data class MultiRolePlanMutationDTO(val planId: String, val planName: String? = null, val updatedAt: Long? = null)

data class MultiRoleDeletePlanDTO(val planId: String, val deleted: Boolean = true)
