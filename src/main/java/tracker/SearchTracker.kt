package tracker

import com.solviria.app.data.repository.search.handler.search.strategy.SearchMode

/** Search page events on the event bus: a search started, loaded, cancelled, its mode chosen. */
interface SearchTracker {
    fun onSearch(keyword: String)
    fun onLoad()
    fun onCancel()
    fun onModeSelected(mode: SearchMode)
}
