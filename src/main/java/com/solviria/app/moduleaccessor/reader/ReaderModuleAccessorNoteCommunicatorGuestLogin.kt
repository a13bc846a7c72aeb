/*
 * Runs the guest-login-and-continue flow on the IO dispatcher, suspending the caller until it
 * finishes, so the follow-up action also runs on an IO thread.
 */
package com.solviria.app.moduleaccessor.reader

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReaderModuleAccessorNoteCommunicatorGuestLogin(
    accessor: ReaderModuleAccessor,
    actionAfterLoggedIn: () -> Unit,
    noteCommunicator: ReaderModuleAccessorNoteCommunicator,
    context: Context
) {
    withContext(Dispatchers.IO) {
        ReaderModuleAccessorNoteCommunicatorGuestLoginAndContinue(
            accessor,
            actionAfterLoggedIn,
            noteCommunicator,
            context
        )
    }
}
