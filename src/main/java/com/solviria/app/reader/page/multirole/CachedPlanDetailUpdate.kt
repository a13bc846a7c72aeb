/*
 * Applies plan detail pushed from the cache: Success clears any pending action event and applies
 * the detail, Failed and Error fall back to the load-failure handler, and EmptyData and Idle are
 * ignored.
 */
package com.solviria.app.reader.page.multirole

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import logging.Logger

/** 处理缓存中的复用方案详情更新. */
internal suspend fun MultiRoleDialogueConfigViewModel.handleCachedPlanDetail(
    args: MultiRoleDialogueConfigArgs,
    source: MultiRolePlanSource,
    result: Result<MultiRoleVoicePlanDetail>,
) {
    // Every emission during a save is dropped, so cached data cannot replace what is being saved.
    if (isSaving) {
        Logger.info(TAG, "ignore cached plan detail update during save: planId=${source.planId}, result=${result::class.java.simpleName}")
        return
    }
    when (result) {
        is Result.Success -> {
            Logger.info(TAG, "cached plan detail updated: planId=${source.planId}")
            clearActionEvent()
            applyPlanDetail(result.data, source, args.mode)
        }

        is Result.EmptyData -> Unit
        is Result.Failed -> {
            // Only reported when nothing is applied yet, so a later cache failure keeps the detail
            // already shown.
            if (!isPlanDetailApplied) {
                handleLoadFailed(false, false)
            }
        }

        is Result.Error -> {
            if (!isPlanDetailApplied) {
                handleLoadFailed(false, false)
            }
        }

        Result.Idle -> Unit
    }
}
