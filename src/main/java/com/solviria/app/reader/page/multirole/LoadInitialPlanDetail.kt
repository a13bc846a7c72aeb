/*
 * Fetches the plan detail once by book id, plan type and plan id, and applies it with the page
 * mode on success; every other result, even EmptyData and Idle, goes to the refresh-failure
 * handler.
 */
package com.solviria.app.reader.page.multirole

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import logging.Logger

/** 加载初始复用方案详情，非成功结果统一按刷新失败处理. */
internal suspend fun MultiRoleDialogueConfigViewModel.loadInitialPlanDetail(
    repository: MultiRoleRepository,
    args: MultiRoleDialogueConfigArgs,
    source: MultiRolePlanSource,
) {
    when (val result =
        repository.fetchVoicePlanDetail(args.bookId, source.planType, source.planId)) {
        is Result.Success -> {
            Logger.info(TAG, "load initial plan detail success: planId=${source.planId}")
            // Unlike the cached path, no action event is cleared before applying.
            applyPlanDetail(result.data, source, args.mode)
        }

        is Result.Failed -> handleRefreshFailed()
        is Result.Error -> handleRefreshFailed()
        is Result.EmptyData -> handleRefreshFailed()
        Result.Idle -> handleRefreshFailed()
    }
}
