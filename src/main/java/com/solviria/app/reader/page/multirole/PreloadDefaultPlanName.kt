/*
 * Derives a default plan name from how many custom plans the book already has and adopts it as the
 * draft name. The current and applied names are replaced only while they are blank or still match
 * the old draft. Config items are then rebuilt if groups are loaded.
 */
package com.solviria.app.reader.page.multirole

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository

/**
 * 为新建配置页预置默认方案名。
 *
 * @param repository 多角色配音仓储。
 * @param bookId 当前书籍 ID。
 */
internal suspend fun MultiRoleDialogueConfigViewModel.preloadDefaultPlanName(
    repository: MultiRoleRepository,
    bookId: String,
) {
    val fetchResult = repository.fetchVoicePlans(bookId = bookId)
    // A failed fetch or a null custom plan list both count as zero existing plans.
    val customPlanCount = when (fetchResult) {
        is Result.Success -> fetchResult.data.customPlans?.size ?: 0
        else -> 0
    }
    val defaultPlanName = buildDefaultPlanName(customPlanCount = customPlanCount)
    // An unchanged default returns early, which skips the name updates and the item refresh.
    if (draftPlanName == defaultPlanName) {
        return
    }
    val previousDraftName = draftPlanName
    draftPlanName = defaultPlanName
    // A name the user typed differs from the old draft, so it is kept.
    if (planName.isBlank() || planName == previousDraftName) {
        planName = defaultPlanName
    }
    if (appliedPlanName.isBlank() || appliedPlanName == previousDraftName) {
        // This reads planName after its update, so it takes the new default unless the user
        // renamed the plan.
        appliedPlanName = planName
    }
    if (allGroups.isNotEmpty()) {
        refreshConfigItems(allGroups)
    }
}
