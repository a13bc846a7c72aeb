/*
 * Collects the repository's plan detail stream for the book and plan, handing each emission to
 * handleCachedPlanDetail; collectLatest cancels an unfinished handler when a newer emission
 * arrives.
 */
package com.solviria.app.reader.page.multirole

import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import kotlinx.coroutines.flow.collectLatest

/** 监听已缓存的复用方案详情. */
internal suspend fun MultiRoleDialogueConfigViewModel.observeExistingPlanDetail(
    repository: MultiRoleRepository,
    args: MultiRoleDialogueConfigArgs,
    source: MultiRolePlanSource,
) {
    repository.observeVoicePlanDetail(args.bookId, source.planId.orEmpty())
        .collectLatest { result ->
            handleCachedPlanDetail(args, source, result)
        }
}
