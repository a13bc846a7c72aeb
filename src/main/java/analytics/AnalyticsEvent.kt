package analytics

/** Event-bus interface: the account changes that analytics follows. */
interface AnalyticsEvent {
    fun onLoginSuccess()
    fun onRefreshUserInfo()
    fun onUserStateChanged()
}
