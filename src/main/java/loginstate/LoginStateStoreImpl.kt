package loginstate

import logging.Logger

/**
 * The one login-state store: the container registers it in the ServiceLocator (for the user
 * repository) and subscribes it to the EventBus (for the login pages). The pages' state comes with
 * their own members.
 */
class LoginStateStoreImpl : LoginStateStore {
    override fun reset() {
        Logger.i(TAG, "reset")
    }

    private companion object {
        const val TAG = "LoginStateStore"
    }
}
