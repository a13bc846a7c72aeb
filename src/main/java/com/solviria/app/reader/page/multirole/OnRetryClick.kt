/*
 * Retries preparing the book's multi-role state at its language and position; both outcomes clear
 * the action event, then success routes by parse status, progress percent and remaining seconds,
 * while any other result logs a warning, sets a retry message on the clone-voices state and
 * switches the UI to Error.
 */
package com.solviria.app.reader.page.multirole

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.resource.R
import logging.Logger

/** 重试启用多角色朗读. */
internal suspend fun MultiRoleDialogueConfigViewModel.onRetryClick(
    repository: MultiRoleRepository,
    args: MultiRoleDialogueConfigArgs,
) {
    when (val result = repository.prepareBookState(args.bookId, args.language, args.position, null)) {
        is Result.Success -> {
            clearActionEvent()
            routeByStatus(args, result.data.sharedParseStatus, result.data.progressPercent, result.data.estimatedRemainingSeconds)
        }

        is Result.Failed, is Result.Error, is Result.EmptyData, Result.Idle -> {
            clearActionEvent()
            Logger.warn(TAG, "retry enable failed: bookId=${args.bookId}, result=$result")
            cloneVoicesState(getString(R.string.str_request_failed_please_try_again))
            mutableUiState.value = MultiRoleUiState.Error
        }
    }
}
