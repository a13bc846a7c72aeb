package analytics

/** Reports the reader's analytics events; reached through the event bus. */
interface AnalyticsTracker {
    fun track(eventName: String, eventParams: Map<String, Any>)
}
