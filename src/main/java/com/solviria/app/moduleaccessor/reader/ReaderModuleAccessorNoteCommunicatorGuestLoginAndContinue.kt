/*
 * Logs in as a guest with a stored or newly generated UUID, then either runs the follow-up action
 * or passes it to the note communicator's failure handler.
 */
package com.solviria.app.moduleaccessor.reader

import android.content.Context
import com.solviria.app.core.model.Result

internal suspend fun ReaderModuleAccessorNoteCommunicatorGuestLoginAndContinue(
    accessor: ReaderModuleAccessor,
    actionAfterLoggedIn: () -> Unit,
    noteCommunicator: ReaderModuleAccessorNoteCommunicator,
    context: Context
) {
    val uuid = accessor.appConfigRepository.getOrGenerateUUID()
    when (val result = accessor.userRepository.guestLogin(uuid)) {
        is Result.Success -> {
            actionAfterLoggedIn()
        }
        else -> {
            noteCommunicator.handleLoginFailure(
                context,
                actionAfterLoggedIn
            )
        }
    }
}
