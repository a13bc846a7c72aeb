/*
 * Maps the multi-role feature's stored rows to its models and back. Enums are stored by name; a
 * plan type read back through planTypeOf falls to NONE when the name matches no entry. Parse
 * status is read through MultiRoleParseStatus.fromValue. List fields are stored as JSON text via
 * MoshiProvider, and a null decode result becomes an empty list. The book and content ids that
 * rows need are passed in by the caller wherever the model carries none.
 */
package mapper

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.multirole.db.entity.MultiRoleBookStateEntity
import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanDetailEntity
import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanSummaryEntity
import com.solviria.app.reader.data.multirole.db.entity.MultiRoleSelectionEntity
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRolePreviewScript
import com.solviria.app.reader.data.multirole.model.MultiRoleRoleGroup
import com.solviria.app.reader.data.multirole.model.MultiRoleSelected
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary

// Stored rows <-> models of the multi-role feature.

private fun planTypeOf(value: String): MultiRolePlanType =
    MultiRolePlanType.entries.firstOrNull { it.name == value } ?: MultiRolePlanType.NONE

/**
 * A null row gives a null model, so a book with no stored row reads as having no state.
 */
fun MultiRoleBookStateEntity?.toBookState(): MultiRoleBookState? = this?.let {
    MultiRoleBookState(
        bookId = it.bookId,
        contentResourceId = it.contentResourceId,
        sharedParseStatus = MultiRoleParseStatus.fromValue(it.status),
        progressPercent = it.progressPercent,
        estimatedRemainingSeconds = it.estimatedRemainingSeconds,
        updatedAt = it.updatedAt,
    )
}

/**
 * The status is written as the enum's name.
 */
fun MultiRoleBookState.toBookStateEntity() = MultiRoleBookStateEntity(
    bookId = bookId,
    contentResourceId = contentResourceId,
    status = sharedParseStatus.name,
    progressPercent = progressPercent,
    estimatedRemainingSeconds = estimatedRemainingSeconds,
    updatedAt = updatedAt,
)

/**
 * Example: a stored plan type that names no MultiRolePlanType entry reads back as NONE, not as an
 * error.
 */
fun MultiRoleSelectionEntity.toSelected() = MultiRoleSelected(planTypeOf(planType), planId, updatedAt)

/**
 * The bookId is taken from the caller; the selection model does not carry it.
 */
fun MultiRoleSelected.toSelectionEntity(bookId: String) =
    MultiRoleSelectionEntity(bookId, planType.name, planId, updatedAt)

/**
 * Preview scripts are decoded from JSON; a null result leaves the summary with no scripts.
 */
fun MultiRolePlanSummaryEntity.toPlanSummary() = MultiRoleVoicePlanSummary(
    planType = planTypeOf(planType),
    planId = planId,
    name = name,
    updatedAt = updatedAt,
    previewScripts = MoshiProvider.fromJson<List<MultiRolePreviewScript>>(previewScriptsJson).orEmpty(),
    ssmlFallbackModelNumber = ssmlFallbackModelNumber,
)

/**
 * bookId and contentResourceId come from the caller, as the summary model supplies neither; the
 * scripts are re-encoded to JSON.
 */
fun MultiRoleVoicePlanSummary.toPlanSummaryEntity(bookId: String, contentResourceId: String) =
    MultiRolePlanSummaryEntity(
        bookId = bookId,
        contentResourceId = contentResourceId,
        planType = planType.name,
        planId = planId,
        name = name,
        updatedAt = updatedAt,
        previewScriptsJson = MoshiProvider.toJson(previewScripts),
        ssmlFallbackModelNumber = ssmlFallbackModelNumber,
    )

/**
 * Role groups are decoded from JSON, and a null result becomes an empty list.
 */
fun MultiRolePlanDetailEntity.toPlanDetail() = MultiRoleVoicePlanDetail(
    planType = planTypeOf(planType),
    planId = planId,
    planName = planName,
    roleGroups = MoshiProvider.fromJson<List<MultiRoleRoleGroup>>(roleGroupsJson).orEmpty(),
    updatedAt = updatedAt,
)

/**
 * The bookId comes from the caller; role groups are stored as JSON text.
 */
fun MultiRoleVoicePlanDetail.toEntity(bookId: String) = MultiRolePlanDetailEntity(
    bookId = bookId,
    planType = planType.name,
    planId = planId,
    planName = planName,
    roleGroupsJson = MoshiProvider.toJson(roleGroups),
    updatedAt = updatedAt,
)
