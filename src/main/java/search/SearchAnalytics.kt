package search

import com.solviria.app.core.cbas.AnalyticsUtil

/** Events of the home search bar. */
class SearchAnalytics {
    fun trackSearchBarClick() = AnalyticsUtil.trackEvent("Home_Click_SearchBar")
}
