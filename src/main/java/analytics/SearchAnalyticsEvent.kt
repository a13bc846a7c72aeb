package analytics

/** AI search result analytics, posted on the event bus. */
interface SearchAnalyticsEvent {
    /** The position (from 0) of the result the user opened. */
    fun index(index: Int)

    fun click()

    /** How long the search took, in milliseconds. */
    fun duration(duration: Long)
}
