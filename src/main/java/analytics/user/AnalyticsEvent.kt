package analytics.user

/** User-state changes the analytics listen for, posted on the event bus by the RN bridge. */
interface AnalyticsEvent {
    fun onLoginSuccess()

    fun onRefreshUserInfo()

    fun onUserStateChanged()
}
