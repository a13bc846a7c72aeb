/*
 * Reads the book's cached state once and uses it to route the first screen. A successful read
 * passes the shared parse status, progress percentage and estimated remaining seconds to
 * routeByStatus. Every other result goes to handleLoadFailed as a degraded failure that also marks
 * the initial load complete.
 */
package com.solviria.app.reader.page.multirole

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import logging.Logger

/**
 * 用缓存状态完成一次首屏分流。
 *
 * @param repository 多角色仓储。
 * @param args 当前配置页入参。
 */
internal suspend fun MultiRoleDialogueConfigViewModel.routeFromCachedStatus(
    repository: MultiRoleRepository,
    args: MultiRoleDialogueConfigArgs,
) {
    val cachedStateResult = repository.fetchBookState(bookId = args.bookId)
    when (cachedStateResult) {
        is Result.Success -> {
            // Logs the book ID together with the cached status that routing will act on.
            Logger.d(
                TAG,
                "cached status loaded: bookId=${args.bookId}, status=${cachedStateResult.data.sharedParseStatus}",
            )
            routeByStatus(
                args = args,
                sharedParseStatus = cachedStateResult.data.sharedParseStatus,
                progressPercent = cachedStateResult.data.progressPercent,
                estimatedRemainingSeconds = cachedStateResult.data.estimatedRemainingSeconds,
            )
        }

        is Result.Failed,
        is Result.Error,
        is Result.EmptyData,
        Result.Idle -> handleLoadFailed(isDegraded = true, markInitialLoadComplete = true)
    }
}
