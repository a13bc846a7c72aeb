package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.search.SearchService
import reader.session.ReaderInitData
import androidx.lifecycle.map
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.widget.searchcontent.SearchChapterItem
import com.solviria.app.reader.widget.searchcontent.SearchContentItem
import com.solviria.app.reader.widget.searchcontent.SearchResultItem

/**
 * The reader's full-text search: runs the publication's search service, holds its results and the
 * current hit, and sends the reader to a hit through [callback]. While searching, the reading
 * position from before the search is kept so that it can be restored.
 */
class SearchContentSubViewModel(
    private val scope: CoroutineScope,
    private val callback: SearchCallback,
) {
    interface SearchCallback {
        fun onJumpToLocator(locator: Locator)
    }

    private val searchState = MutableLiveData<Boolean?>(null)
    private val expandedState = MutableStateFlow(false)
    private val resultsState = MutableLiveData<List<Locator>>(emptyList())
    private val indexState = MutableLiveData(0)
    private val previousState = MutableLiveData(false)
    private val nextState = MutableLiveData(false)
    private var searchJob: Job? = null

    /** The reading position saved before the search began. */
    var savedLocator: Locator? = null
        private set

    val isSearchExpanded: StateFlow<Boolean> = expandedState.asStateFlow()
    val resultsLiveData: LiveData<List<Locator>> = resultsState
    val currentIndex: LiveData<Int> = indexState
    val previousEnabled: LiveData<Boolean> = previousState
    val nextEnabled: LiveData<Boolean> = nextState
    val results: List<Locator> get() = resultsState.value.orEmpty()

    fun getSearchState(): LiveData<Boolean?> = searchState

    fun setSearching(searching: Boolean) {
        expandedState.value = searching
    }

    fun isSearchMode(): Boolean = searchState.value == true

    fun saveLocator(locator: Locator) {
        savedLocator = locator
    }

    /** Collects every hit of [query]; the first one is jumped to. The empty query ends the search, as [cancelSearch] does. */
    fun search(initData: ReaderInitData, query: String) {
        if (query.isEmpty()) {
            lastQuery = ""
            if (isSearchMode()) cancelSearch()
            return
        }
        searchJob?.cancel()
        lastInitData = initData
        lastQuery = query
        searchState.value = true
        searchJob = scope.launch {
            val found = mutableListOf<Locator>()
            val service = initData.publication.findService(SearchService::class)
            val iterator = service?.search(query)?.getOrNull()
            if (iterator != null) {
                try {
                    while (true) found += iterator.next().getOrNull()?.locators ?: break
                } finally {
                    iterator.close()
                }
            }
            resultsState.value = found
            indexState.value = 0
            previousState.value = false
            nextState.value = false
            select(0)
        }
    }

    fun previousResult() = select((indexState.value ?: 0) - 1)

    fun nextResult() = select((indexState.value ?: 0) + 1)

    /** Ends the search and returns to the position read before it. */
    fun cancelSearch() {
        searchJob?.cancel()
        lastQuery = ""
        resultsState.value = emptyList()
        indexState.value = 0
        previousState.value = false
        nextState.value = false
        searchState.value = false
        savedLocator?.let(callback::onJumpToLocator)
    }

    private fun select(index: Int) {
        val list = results
        if (index !in list.indices) return
        indexState.value = index
        previousState.value = index > 0
        nextState.value = index < list.lastIndex
        callback.onJumpToLocator(list[index])
    }

    /** Ends the search where the reader is now, without returning to the position read before it. */
    fun exitSearch() {
        savedLocator = null
        cancelSearch()
    }

    private val menuVisibleState = MutableStateFlow(false)

    /** Whether the search bar's menu shows (the inverse of the reader menu while searching). */
    val isMenuVisible: StateFlow<Boolean> = menuVisibleState.asStateFlow()

    fun setMenuVisible(visible: Boolean) {
        menuVisibleState.value = visible
    }

    /** Every hit of the search, in book order. */
    val allResults: List<Locator> get() = results

    /** The hits in the resource of the hit now shown, that hit first, updated as the results or the shown hit change. */
    val currentResults: LiveData<List<Locator>> = androidx.lifecycle.MediatorLiveData<List<Locator>>().apply {
        val update = {
            val shown = results.getOrNull(indexState.value ?: 0)
            value = if (shown == null) emptyList() else listOf(shown) + results.filter { it.href == shown.href && it !== shown }
        }
        addSource(resultsState) { update() }
        addSource(indexState) { update() }
    }

    private var lastInitData: ReaderInitData? = null
    private var lastQuery = ""

    /** The hits as the search panel lists them: each chapter's title above its hits. */
    val searchLocators: LiveData<List<SearchContentItem>> = resultsState.map { hits ->
        buildList {
            var chapter: String? = null
            hits.forEachIndexed { index, locator ->
                val title = locator.title.orEmpty()
                if (title != chapter) {
                    chapter = title
                    if (title.isNotEmpty()) add(SearchChapterItem(title))
                }
                add(SearchResultItem(locator) { select(index) })
            }
        }
    }

    /** True when the last query found nothing. */
    val searchNoResult: LiveData<Boolean> = resultsState.map { it.isEmpty() && lastQuery.isNotEmpty() }

    private val historyState = MutableLiveData<List<String>>(emptyList())
    val searchHistories: LiveData<List<String>> = historyState

    /** Searches [query] in the book last searched, and keeps it first in the history. */
    fun search(query: String) {
        if (query.isBlank()) return
        lastInitData?.let { search(it, query) }
        val history = listOf(query) + historyState.value.orEmpty().filter { it != query }
        historyState.value = history.take(MAX_HISTORY)
        scope.launch { ReaderPreference.saveSearchHistory(history.take(MAX_HISTORY)) }
    }

    fun stopSearch() {
        searchJob?.cancel()
    }

    fun clearSearchResult() {
        lastQuery = ""
        resultsState.value = emptyList()
    }

    fun loadSearchHistory() {
        scope.launch { historyState.value = ReaderPreference.getSearchHistory() }
    }

    fun clearSearchHistory() {
        historyState.value = emptyList()
        scope.launch { ReaderPreference.saveSearchHistory(emptyList()) }
    }

    private companion object {
        const val MAX_HISTORY = 10
    }
}
