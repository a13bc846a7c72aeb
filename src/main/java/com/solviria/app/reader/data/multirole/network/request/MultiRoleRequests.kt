package com.solviria.app.reader.data.multirole.network.request

/** A character bound to a voice in a plan. */
data class MultiRoleBindingRequest(val characterId: String, val voiceType: String?, val voiceId: String)

/** Turns multi-role reading on for a book from [position] of [chapterId]. */
data class MultiRoleEnableRequest(
    val bookId: String,
    val contentResourceId: String,
    val lang: String,
    val position: String,
    val chapterId: String,
)

data class MultiRoleSelectionUpdateRequest(
    val contentResourceId: String,
    val selectedType: String,
    val selectedId: String,
)

/** A passage to be marked up with the plan's voices. */
data class MultiRoleSsmlRequest(
    val contentResourceId: String,
    val lang: String,
    val position: String,
    val text: String,
    val planType: String,
    val planId: String?,
    val enableEmotion: Boolean,
)

data class MultiRoleCreatePlanRequest(
    val contentResourceId: String,
    val planName: String,
    val bindings: List<MultiRoleBindingRequest>,
)

/** [bindings] null keeps the plan's bindings. */
data class MultiRoleUpdatePlanRequest(
    val contentResourceId: String,
    val planId: String,
    val planName: String,
    val bindings: List<MultiRoleBindingRequest>?,
)

data class MultiRoleDeletePlanRequest(val contentResourceId: String, val planId: String)
