package loginstate

import com.solviria.app.data.model.enums.EmailState
import logging.Logger

/**
 * The one login-state store: the container registers it in the ServiceLocator (for the user
 * repository) and subscribes it to the EventBus (for the login pages). The pages' state comes with
 * their own members.
 */
class LoginStateStoreImpl : LoginStateStore {
    /** The kind of account the last email check found; null before any. */
    var emailState: EmailState? = null
        private set

    /** True from a Google sign-in's start until its result. */
    var googleLoginPending = false
        private set

    /** The last Google sign-in's result; null before any. */
    var googleLoginSucceeded: Boolean? = null
        private set

    override fun reset() {
        Logger.i(TAG, "reset")
        emailState = null
        googleLoginPending = false
        googleLoginSucceeded = null
    }

    override fun onEmailChecked(emailState: EmailState) {
        this.emailState = emailState
    }

    override fun onGoogleLoginClick() {
        googleLoginPending = true
    }

    override fun onGoogleLoginResult(success: Boolean) {
        googleLoginPending = false
        googleLoginSucceeded = success
    }

    private companion object {
        const val TAG = "LoginStateStore"
    }
}
