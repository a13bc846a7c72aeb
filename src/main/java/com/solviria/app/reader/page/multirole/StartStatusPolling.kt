/*
 * Repeatedly syncs the book state from the repository and forwards each successful snapshot to
 * routeByStatus. Non-success results are only logged, and the loop keeps going.
 */
package com.solviria.app.reader.page.multirole

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import kotlinx.coroutines.delay
import logging.Logger

/**
 * Polls the book's shared parse status every five seconds and routes each update,
 * stopping once a terminal status is reached.
 */
internal suspend fun MultiRoleDialogueConfigViewModel.startStatusPolling(
    repository: MultiRoleRepository,
    args: MultiRoleDialogueConfigArgs,
) {
    // The loop ends only through the return on a terminal status, or when the calling coroutine is
    // cancelled at a suspension point such as delay.
    while (true) {
        when (val snapshotResult = repository.syncBookState(args.bookId)) {
            is Result.Success -> {
                val state = snapshotResult.data
                Logger.d(
                    TAG,
                    "poll status success: bookId=${args.bookId}, status=${state.sharedParseStatus}, progress=${state.progressPercent}"
                )
                // Routing runs before the terminal check, so a terminal status is still routed
                // once before polling stops.
                routeByStatus(args, state.sharedParseStatus, state.progressPercent, state.estimatedRemainingSeconds)
                // Any status other than these four keeps the loop polling.
                if (state.sharedParseStatus == MultiRoleParseStatus.SUCCESS ||
                    state.sharedParseStatus == MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED ||
                    state.sharedParseStatus == MultiRoleParseStatus.FAILED ||
                    state.sharedParseStatus == MultiRoleParseStatus.NOT_ENABLED
                ) {
                    Logger.d(TAG, "stop status polling: terminal status=${state.sharedParseStatus}")
                    return
                }
            }
            is Result.Failed -> {
                // Failed, error, empty and idle results never stop polling. Each of them is
                // retried after the same delay.
                Logger.w(
                    TAG,
                    "poll status failed: bookId=${args.bookId}, result=$snapshotResult"
                )
            }
            is Result.Error -> {
                Logger.w(
                    TAG,
                    "poll status error: bookId=${args.bookId}, message=${snapshotResult.exception.message}"
                )
            }
            is Result.EmptyData -> {
                Logger.w(
                    TAG,
                    "poll status empty data: bookId=${args.bookId}"
                )
            }
            Result.Idle -> {
                Logger.w(
                    TAG,
                    "poll status idle: bookId=${args.bookId}"
                )
            }
        }
        // The delay follows every outcome, including failures, so a failing repository is retried
        // at a steady pace rather than in a tight loop.
        delay(5000L)
    }
}
