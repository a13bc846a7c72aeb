package loginstate

/**
 * The login pages' state, registered in the ServiceLocator; a new user's login resets it. The
 * login screen also reaches its holders through the EventBus to start the email step over and to
 * drop a pending WeChat authorisation.
 */
interface LoginStateStore {
    fun reset()

    /** A holder that keeps no email step ignores this. */
    fun resetEmailVerificationState() {}

    /** A holder that keeps no WeChat authorisation ignores this. */
    fun clearWechatOauthState() {}

    /** The email step found this kind of account. */
    fun onEmailChecked(emailState: com.solviria.app.data.model.enums.EmailState) {}

    /** A Google sign-in started; [onGoogleLoginResult] ends it. */
    fun onGoogleLoginClick() {}

    fun onGoogleLoginResult(success: Boolean) {}

    /** The login page came back to the front. */
    fun onPageResume() {}
}
