package com.solviria.app.moduleaccessor.reader

import android.content.Context
import com.solviria.app.page.login.LoginActivity
import navigation.NavigationRequest

/** The accessor's note communicator, under the name its guest login pieces use. */
internal typealias ReaderModuleAccessorNoteCommunicator = NoteCommunicator

/** Signs in as a guest, then runs [actionAfterLoggedIn]; a failure sends the reader to the login page. */
internal suspend fun loginAsGuest(
    accessor: ReaderModuleAccessor,
    actionAfterLoggedIn: () -> Unit,
    highlightRepository: NoteCommunicator,
    context: Context,
) = ReaderModuleAccessorNoteCommunicatorGuestLogin(accessor, actionAfterLoggedIn, highlightRepository, context)

/** The login page. */
internal val LoginActivity.Companion.intent: NavigationRequest get() = createConfig()
