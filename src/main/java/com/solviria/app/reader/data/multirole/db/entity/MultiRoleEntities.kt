package com.solviria.app.reader.data.multirole.db.entity

/** Row of multi_role_book_state: one per book. */
data class MultiRoleBookStateEntity(
    val bookId: String,
    val contentResourceId: String,
    val status: String,
    val progressPercent: Int?,
    val estimatedRemainingSeconds: Int?,
    val updatedAt: Long,
)

/** Row of multi_role_selection: the plan chosen for a book. */
data class MultiRoleSelectionEntity(
    val bookId: String,
    val planType: String,
    val planId: String,
    val updatedAt: Long,
)

/** Row of multi_role_plan_summary; the preview scripts are kept as JSON. */
data class MultiRolePlanSummaryEntity(
    val bookId: String,
    val contentResourceId: String,
    val planType: String,
    val planId: String,
    val name: String,
    val updatedAt: Long,
    val previewScriptsJson: String?,
    val ssmlFallbackModelNumber: String?,
)

/** Row of multi_role_plan_detail; the role groups are kept as JSON. */
data class MultiRolePlanDetailEntity(
    val bookId: String,
    val planType: String,
    val planId: String,
    val planName: String?,
    val roleGroupsJson: String,
    val updatedAt: Long,
)
