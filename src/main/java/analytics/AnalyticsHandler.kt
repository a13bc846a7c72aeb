package analytics

import com.solviria.app.core.cbas.AnalyticsUtil

/** Hands the data layer's and the reader's analytics events to the app's event reporting. */
class AnalyticsHandler : AnalyticsTracker {

    fun trackBookListLoaded(bookCount: Int) {
        AnalyticsUtil.trackEvent("Home_Result_BookList", mapOf("book_count" to bookCount))
    }

    override fun track(eventName: String, eventParams: Map<String, Any>) {
        AnalyticsUtil.trackEvent(eventName, eventParams)
    }
}
