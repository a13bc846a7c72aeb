/*
 * Turns the AI search events shared by a SearchBooksViewModel into a list of result rows and a
 * layout state for the AI result tab. Events are collected on the main dispatcher and sent to
 * handlers. Each handler changes the full list in uiItemsState and sends the same change as an
 * Append, Update or Reset on uiEvents, so a list adapter can apply it as a small change. Streamed
 * process text goes out separately on queryEvents. Changes to SSE state and to the newest event
 * both lead to a debounced recompute of layoutVisible. A Search action clears all state before the
 * new events arrive, and book rows start cover lookups cached by title and a preload of the first
 * five books.
 */
package com.solviria.app.page.search.normal.fragment.result.ai

import analytics.SearchAnalyticsEvent
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setValueSafely
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.sse.SseState
import com.solviria.app.core.utils.CoroutineDebouncer
import com.solviria.app.data.model.domain.search.ai.AiQueryResultData
import com.solviria.app.data.model.domain.search.ai.AiSearchEvent
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.page.search.advance.AdvanceSearchActivity
import com.solviria.app.page.search.normal.SearchBooksViewModel
import com.solviria.app.page.search.normal.fragment.BaseSearchFragmentViewModel
import com.solviria.app.page.search.normal.fragment.result.ai.uistate.AISearchResultUiState
import com.solviria.app.page.search.normal.fragment.result.ai.uistate.ProcessEvent
import com.solviria.app.page.search.normal.fragment.result.ai.uistate.SearchResultState
import com.solviria.app.page.search.normal.fragment.result.ai.uistate.createTextEvent
import com.solviria.app.page.search.normal.fragment.result.ai.uistate.toResultItem
import com.solviria.app.page.search.normal.fragment.result.ai.uistate.toSearchKey
import com.readify.app.cn.R
import eventbus.EventBus
import images.withCover
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.ConcurrentHashMap
import logging.Logger
import searchpage.SearchAction
import uievent.UiEvent
import image.CoverImage
import dialog.TextValue

/**
 * appContext turns TextValue titles and authors into plain strings for navigation parameters,
 * cover keys and search keys. The repository serves cover lookups and batch advanced-search
 * preloads.
 */
class AISearchResultViewModel(
    searchBooksViewModel: SearchBooksViewModel,
    private val appContext: Context,
    private val searchBooksRepository: ISearchBooksRepository
) : BaseSearchFragmentViewModel(searchBooksViewModel) {

    // 当前 SSE 连接状态
    private val sseState = MutableStateFlow<SseState>(SseState.Idle)

    // 最近一次收到的 AI 搜索事件
    private val newestAiSearchEvent = MutableStateFlow<AiSearchEvent?>(null)
    // 搜索请求花费时长计时
    private var lastSearchTime: Long = 0

    // 布局状态更新防抖
    private val debouncer by lazy { CoroutineDebouncer(100L) }

    /**
     * Written only through setLayoutVisible, either directly on clear or after the debounced
     * recompute.
     */
    private val layoutVisibleData = MutableLiveData<SearchResultState>()
    val layoutVisible: LiveData<SearchResultState> = layoutVisibleData

    // AI 查询过程事件
    private val queryEventsChannel = MutableSharedFlow<ProcessEvent>(extraBufferCapacity = 64)
    /**
     * The flow keeps no replay, so a collector that subscribes late misses earlier Append chunks;
     * processText holds the accumulated text so it can be sent again whole on resume.
     */
    val queryEvents = queryEventsChannel.asSharedFlow()
    private var processText = ""

    // UI StateFlow + diff 更新通道
    private val uiEventsChannel = MutableSharedFlow<UiEvent<AISearchResultUiState>>(extraBufferCapacity = 64)
    /**
     * uiItemsState holds the complete row list while uiEvents carries only the changes; every
     * handler updates both together so the two stay consistent.
     */
    val uiEvents = uiEventsChannel.asSharedFlow()
    private val uiItemsState = MutableStateFlow<List<AISearchResultUiState>>(emptyList())
    private val uiItems = uiItemsState.asStateFlow()

    // 缓存 InvalidQuery / Error 事件，用于判断布局状态
    private val invalidEvents = mutableListOf<AiSearchEvent>()

    // 追踪已预加载的数量
    private var preloadedCount = 0

    /**
     * 封面请求 key，按书名区分
     */
    private data class RequestCoverKey(val title: String)

    /**
     * 正在请求封面的任务
     */
    private val coverJobs = ConcurrentHashMap<RequestCoverKey, Job>()

    /**
     * 已获取的封面地址缓存：key → cover url
     */
    private val coverCache = LinkedHashMap<RequestCoverKey, String>()

    /**
     * A snapshot of the full list, for a consumer that needs every row instead of the increments.
     */
    val currentItems: List<AISearchResultUiState>
        get() = uiItems.value

    init {
        // 监听 SSE 状态
        viewModelScope.launch {
            // Mirrors the session's SSE state into a local StateFlow so it can drive the layout
            // recompute.
            searchBooksViewModel.searchSessionFlow.collect { sseState.value = it.sseState }
        }

        // search events collect
        viewModelScope.launch(Dispatchers.Main) {
            // Runs on the main dispatcher, so the handlers change the row list, processText and
            // invalidEvents on one thread in arrival order.
            searchBooksViewModel.aiSearchEvent.collect { event ->
                newestAiSearchEvent.value = event

                when (event) {
                    is AiSearchEvent.AiQueryProcess -> handleAiQueryProcess(event)
                    is AiSearchEvent.AiQueryOverall -> handleAiQueryOverall(event)
                    is AiSearchEvent.AiQueryResult -> handleAiQueryResult(event)
                    is AiSearchEvent.AiQueryExtra -> handleAiQueryExtra(event)
                    is AiSearchEvent.InvalidQuery -> handleInvalidQueryEvent(event)
                    is AiSearchEvent.End -> handleEndEvent()
                    is AiSearchEvent.Error -> handleErrorEvent(event)
                    // 以下事件不做处理
                    is AiSearchEvent.KeywordQuery -> Unit
                    is AiSearchEvent.Unknown -> Unit
                }
            }
        }

        // 根据搜索状态更新当前 tab LayoutVisible
        viewModelScope.launch {
            // A StateFlow only emits distinct values, so only real SSE state changes request a
            // recompute.
            sseState.collect { updateLayoutVisibleWithDebouncer() }
        }

        viewModelScope.launch {
            // The view model has no lifecycle owner, so the observer is registered with
            // observeForever; awaitCancellation keeps this coroutine alive until viewModelScope is
            // cancelled, and the finally block then removes the observer.
            val searchActionObserver = Observer<SearchAction> { action ->
                when (action) {
                    SearchAction.Stop -> {
                        // Stop cancels pending preloads and cover requests but keeps the rows
                        // already shown.
                        cancelAllAdvanceSearch()
                        cancelAllImageJobs()
                    }

                    is SearchAction.Search -> {
                        // Start time used by reportSearchDuration when the End event arrives.
                        lastSearchTime = System.currentTimeMillis()
                        // 新的搜索开始，先清空数据
                        Logger.debug(logTag, "observe search action, clear data first")
                        // Clears the previous search so that rows, cached invalid events and
                        // process text from it never mix with the new stream.
                        clearAllData()
                    }
                }
            }
            searchBooksViewModel.searchActionLive.observeForever(searchActionObserver)
            try {
                awaitCancellation()
            } finally {
                searchBooksViewModel.searchActionLive.removeObserver(searchActionObserver)
            }
        }

        viewModelScope.launch {
            // 最新事件变化时更新 LayoutVisible
            newestAiSearchEvent.collect {
                // Uses the same debouncer as the SSE state changes, so a burst of events and state
                // changes leads to one recompute.
                updateLayoutVisibleWithDebouncer()
            }
        }
    }

    private fun handleAiQueryProcess(event: AiSearchEvent.AiQueryProcess) {
        val chunk = event.chunk
        // Empty chunks are ignored, so no empty Append events are sent.
        if (chunk.isEmpty()) return
        processText += chunk
        viewModelScope.launch { queryEventsChannel.emit(ProcessEvent.Append(chunk = chunk)) }
    }

    private fun handleAiQueryOverall(event: AiSearchEvent.AiQueryOverall) {
        val text = event.text
        if (text.isEmpty()) return

        // At most one Overall row exists. Later overall text is appended to it: "Books" then "
        // about" becomes "Books about", sent as an Update of that one row.
        val idx = uiItemsState.value.indexOfFirst { it is AISearchResultUiState.Overall }
        if (idx >= 0) {
            // 累积文本追加并通知 Update
            val old = uiItemsState.value[idx] as AISearchResultUiState.Overall
            // The old value is resolved to a string before the new text is appended, so the merged
            // row always holds a plain Text value.
            val updated = old.copy(text = TextValue.Text(old.text.resolve(appContext).toString() + text))
            // A changed copy is assigned instead of changing the list in place, so the StateFlow
            // sees a new value.
            uiItemsState.value = uiItemsState.value.toMutableList().also { it[idx] = updated }
            uiEventsChannel.tryEmit(UiEvent.Update(listOf(updated)))
        } else {
            // 首次出现，追加
            val item = AISearchResultUiState.Overall(TextValue.Text(text))
            uiItemsState.value = uiItemsState.value.toMutableList().also { it.add(item) }
            uiEventsChannel.tryEmit(UiEvent.Append(listOf(item)))
        }
    }

    private fun handleAiQueryResult(event: AiSearchEvent.AiQueryResult) {
        // Each result becomes a Book row. The row uses the cover URL cached for its title, or an
        // empty string until fetchMissingCovers fills it in.
        val books = event.results.map { dto ->
            val item = dto.toResultItem(cover = coverCache[toQueryKey(dto)] ?: "") { bookInfo ->
                AdvanceSearchActivity.Launcher.newIntent(
                    AdvanceSearchActivity.Params(
                        bookId = bookInfo.bookId,
                        bookTitle = bookInfo.title.resolve(appContext).toString(),
                        bookAuthor = bookInfo.author.resolve(appContext).toString()
                    )
                ).let(::navigateActivity)
                // 在书籍项中的位置
                var indexInResult = 0
                // Counts only Book rows up to the clicked one. With rows [Overall, Book A, Header,
                // Book B], clicking B gives index 1 and sends num 2 to analytics.
                for (resultItem in uiItemsState.value) {
                    if (resultItem !is AISearchResultUiState.Book) continue
                    if (bookInfo.bookId == resultItem.bookId) break
                    indexInResult++
                }

                EventBus.get(SearchAnalyticsEvent::class.java).index(indexInResult)

                AnalyticsUtil.trackEventWithParams(
                    "rdify_ainvest_bookSearchResult_bookList_bookCard",
                    mapOf("num" to indexInResult + 1),
                )
            }

            item
        }
        // New results go after all existing rows, including any Overall row or suggestions already
        // shown.
        val newItems = uiItemsState.value.toMutableList().also { it.addAll(books) }
        uiItemsState.value = newItems
        uiEventsChannel.tryEmit(UiEvent.Append(books))

        // All Book rows are passed, not just the new ones, because fetchMissingCovers cancels
        // requests for any title that is not in the list it gets.
        val updatedItems = newItems.filterIsInstance<AISearchResultUiState.Book>()
        fetchMissingCovers(updatedItems)
        // Only the new batch is offered for preloading; the per-search quota decides how many of
        // them are used.
        preloadItems(books)
    }

    private fun handleAiQueryExtra(event: AiSearchEvent.AiQueryExtra) {
        // A null data object or an empty suggestion list adds nothing.
        val suggestions = event.data?.suggestions ?: return
        if (suggestions.isEmpty()) return

        // The suggestion header is added once per search; later suggestion batches are appended
        // without another header until clearAllData empties the list.
        val existing = uiItemsState.value.any {
            it is AISearchResultUiState.Header && it.id == "group_header_id_suggestion"
        }
        val toAppend = buildList {
            if (!existing) {
                add(AISearchResultUiState.Header(
                    id = "group_header_id_suggestion",
                    text = TextValue.Res(R.string.str_you_can_also_try_searching_for),
                ))
            }
            suggestions.forEach { suggestion ->
                add(AISearchResultUiState.Suggestion(
                    text = TextValue.Text(suggestion)
                ) {
                    // Suggestion Item Click
                    Logger.debug(logTag, "onClick Suggestion")
                    // Starts a new search with the suggestion text, which in turn clears this
                    // tab's data.
                    searchBooksViewModel.updateSearchBooksTextAndSearch(it.text.resolve(appContext).toString())
                    EventBus.get(SearchAnalyticsEvent::class.java).click()
                })
            }
        }
        uiItemsState.value = uiItemsState.value.toMutableList().also { it.addAll(toAppend) }
        uiEventsChannel.tryEmit(UiEvent.Append(toAppend))
    }

    /**
     * End only reports timing; the layout follows from the SSE state and the newest event.
     */
    private fun handleEndEvent() {
        Logger.debug(logTag, "handleEndEvent")
        reportSearchDuration()
    }

    private fun handleErrorEvent(event: AiSearchEvent.Error) {
        // 缓存错误事件
        Logger.debug(logTag, "handleErrorEvent: event=$event")
        // Cached only for updateLayoutVisible, which checks the cache solely for InvalidQuery
        // entries.
        invalidEvents.add(event)
    }

    private fun handleInvalidQueryEvent(event: AiSearchEvent.InvalidQuery) {
        // 记录非法查询事件
        Logger.debug(logTag, "handleInvalidQueryEvent")
        invalidEvents.add(event)
    }

    private fun reportSearchDuration() {
        Logger.debug(logTag, "checkAndAnalyticsSearchDuration")
        // The duration is reported only when rows exist. A search started at 1000 ms that ends at
        // 4500 ms reports 3500.
        if (uiItemsState.value.isNotEmpty()) {
            val duration = System.currentTimeMillis() - lastSearchTime
            EventBus.get(SearchAnalyticsEvent::class.java).duration(duration)

            AnalyticsUtil.trackEvent("rdify_ainvest_bookSearchResult")
        }
    }

    private fun clearAllData() {
        Logger.debug(logTag, "clearAllData")
        // Resets processText and sends an empty full-text event, so the shown process text is
        // cleared.
        updateSearchProcessData("")
        // Also resets preloadedCount, so the new search gets a fresh quota of five preloads.
        cancelAllAdvanceSearch()
        cancelAllImageJobs()
        // 持有的多个具体变量 clear
        invalidEvents.clear()
        newestAiSearchEvent.value = null
        // coverCache is kept, so titles seen in earlier searches reuse their cover URLs at once.
        uiItemsState.value = emptyList()
        uiEventsChannel.tryEmit(UiEvent.Reset())

        // Set directly instead of through the debouncer, so the cleared layout shows before any
        // event of the new search.
        setLayoutVisible(SearchResultState())
    }

    /**
     * Reads the current values of all three states when it runs, so a debounced call always works
     * with the latest state. A null result leaves the previous layout in place.
     */
    private fun updateLayoutVisible() {
        val sseState = sseState.value
        val newestAiSearchEvent = newestAiSearchEvent.value
        val isAiSearchResultListEmpty = uiItemsState.value.isEmpty()
        val existAnyBookInfo = uiItemsState.value.any { it is AISearchResultUiState.Book }
        Logger.debug(
            logTag, "updateAISearchResultLayoutVisible: " +
                    "currentSseState=$sseState, " +
                    "isAiSearchResultListEmpty=$isAiSearchResultListEmpty, " +
                    "existAnyBookInfo=$existAnyBookInfo, " +
                    "newestAiSearchEvent=$newestAiSearchEvent"
        )
        // SSE state and newest event map to a layout. Idle shows content if any book exists, else
        // empty. Connecting shows loading. Done and Stopped follow the newest event when items
        // exist; with no items they show empty if an InvalidQuery was cached, else error. Failed
        // and Closed show error. Receiving follows the newest event.
        val visible = when (sseState) {
            SseState.Idle -> when {
                existAnyBookInfo -> SearchResultState(contentVisible = true)
                else -> SearchResultState(emptyVisible = true)
            }

            SseState.Connecting -> SearchResultState(loadingVisible = true)
            // With rows present and End as the newest event, toLayoutVisible returns null and the
            // layout stays unchanged.
            SseState.Done, is SseState.Stopped -> when {
                !isAiSearchResultListEmpty -> newestAiSearchEvent.toLayoutVisible()
                else -> when {
                    // invalidEvents only matters here, when finished with an empty list.
                    invalidEvents.any { it is AiSearchEvent.InvalidQuery } -> SearchResultState(emptyVisible = true)
                    else -> SearchResultState(errorVisible = true)
                }
            }

            is SseState.Failed, SseState.Closed -> SearchResultState(errorVisible = true)
            SseState.Receiving -> newestAiSearchEvent.toLayoutVisible()
        }
        if (visible != null) setLayoutVisible(visible)
    }

    /**
     * Null means this event should not change the layout, which covers keyword, unknown and End
     * events and the cleared state.
     */
    private fun AiSearchEvent?.toLayoutVisible(): SearchResultState? {
        return when (this) {
            null -> null
            is AiSearchEvent.KeywordQuery -> null
            is AiSearchEvent.AiQueryProcess -> SearchResultState(loadingVisible = true)
            is AiSearchEvent.AiQueryOverall -> SearchResultState(contentVisible = true)
            is AiSearchEvent.AiQueryResult -> SearchResultState(contentVisible = true)
            is AiSearchEvent.AiQueryExtra -> SearchResultState(contentVisible = true)
            is AiSearchEvent.InvalidQuery -> SearchResultState(emptyVisible = true)
            is AiSearchEvent.Unknown -> null
            is AiSearchEvent.End -> null
            is AiSearchEvent.Error -> {
                Logger.error(logTag, "receive error: show error layout")
                SearchResultState(errorVisible = true)
            }
        }
    }

    private fun setLayoutVisible(newLayoutVisible: SearchResultState) {
        Logger.debug(logTag, "updateAISearchResultLayoutVisible: visible=$newLayoutVisible")
        layoutVisibleData.setValueSafely(newLayoutVisible)
    }

    private fun updateLayoutVisibleWithDebouncer() {
        Logger.debug(logTag, "updateAISearchResultLayoutVisibleWithDebouncer")
        debouncer.debounce(viewModelScope) { updateLayoutVisible() }
    }

    /**
     * Replaces the accumulated text instead of appending to it, and sends it as one full-text
     * event.
     */
    private fun updateSearchProcessData(value: String) {
        Logger.debug(logTag, "updateFullFullSearchProcessDataAndNotify: value=$value")
        processText = value
        viewModelScope.launch { queryEventsChannel.emit(createTextEvent(value)) }
    }

    /**
     * Collectors that missed earlier Append chunks while paused get the whole process text again.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // 恢复时重新同步过程文本
        updateSearchProcessData(processText)
    }

    /**
     * Cancels repository-side preloads and the tracked cover jobs as the view model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        cancelAllAdvanceSearch()
        cancelAllImageJobs()
    }

    /**
     * 预加载前 5 本书的高级搜索结果
     */
    private fun preloadItems(list: List<AISearchResultUiState.Book>) {
        // The quota is five per search. A first batch of 3 books preloads 3; a second batch of 4
        // then preloads only 2; later batches are skipped until cancelAllAdvanceSearch resets the
        // count.
        Logger.debug(logTag, "checkAndPreloadItem: input=${list.size}, preloaded=$preloadedCount, max=5")
        // 检查是否已达到预加载上限
        if (preloadedCount >= 5) {
            Logger.debug(logTag, "checkAndPreloadItem: skip, already reached limit")
            return
        }

        // 计算本次需要预加载的数量
        val remainingQuota = 5 - preloadedCount
        Logger.debug(logTag, "checkAndPreloadItem: remaining=$remainingQuota")

        // 取前 N 个 item 进行预加载
        val toPreload = list.take(remainingQuota)

        if (toPreload.isNotEmpty()) {
            Logger.debug(logTag, "checkAndPreloadItem: preload count=${toPreload.size}")
            // Each preloaded book is turned into a search key and all of them are sent in one
            // batch call.
            toPreload.map { it.toSearchKey(appContext) }.let {
                searchBooksRepository.batchAdvanceSearch(it)
            }

            // 更新预加载计数
            preloadedCount += toPreload.size
            Logger.debug(logTag, "checkAndPreloadItem: updated preloaded=$preloadedCount")
        } else {
            Logger.debug(logTag, "checkAndPreloadItem: no items to preload")
        }
    }

    fun onResearchButtonClick() {
        Logger.debug(logTag, "onClickResearchBtn")
        searchBooksViewModel.retrySearch()
    }

    /**
     * 取消所有高级搜索（预加载）请求
     */
    private fun cancelAllAdvanceSearch() {
        Logger.debug(logTag, "cancelAllAdvanceSearch")
        searchBooksRepository.cancelAllAdvanceSearch()
        // Resetting the count lets the next search preload five books again.
        preloadedCount = 0
    }

    private fun cancelAllImageJobs() {
        Logger.debug(logTag, "cancelAllImageJobs")
        // Jobs are copied to a list first because finished jobs remove themselves from the map.
        coverJobs.values.toList().forEach { it.cancel() }
        coverJobs.clear()
    }

    /**
     * 将 http 地址转换为 https
     */
    fun toHttps(url: String): String {
        return if (url.startsWith("http://", ignoreCase = true)) url.replace("http://", "https://", ignoreCase = true) else url
    }

    /**
     * Both key builders use the title only, so result data and Book rows with the same title share
     * one cache entry and one request.
     */
    private fun toQueryKey(dto: AiQueryResultData) = RequestCoverKey(title = dto.title)
    private fun AISearchResultUiState.Book.toCoverKey() = RequestCoverKey(title = title.resolve(appContext).toString())

    /**
     * Called with every Book row currently listed. Titles that are not in this set have their
     * cover requests cancelled.
     */
    private fun fetchMissingCovers(newBookInfos: List<AISearchResultUiState.Book>) {
        val newCoverKeys = newBookInfos.map { it.toCoverKey() }.toSet()

        // 取消已不在列表中的封面请求
        (coverJobs.keys - newCoverKeys).toList().forEach { key ->
            coverJobs.remove(key)?.cancel()
        }

        // 对尚未缓存、且没有进行中请求的书发起封面请求
        (newBookInfos.map { it.toCoverKey() }.toSet() - coverCache.keys).forEach { key ->
            if (!coverJobs.containsKey(key))
                coverJobs[key] = viewModelScope.launch {
                    try {
                        val result = searchBooksRepository.getBookCover(key.title)
                        if (result is Result.Success) {
                            // A null or empty URL is neither cached nor applied.
                            val httpsUrl = toHttps(result.data.orEmpty())
                            if (httpsUrl.isNotEmpty()) {
                                coverCache[key] = httpsUrl
                                val updatedList2 = uiItemsState.value.toMutableList()
                                val updatedItems = mutableListOf<AISearchResultUiState.Book>()
                                // Every row with the matching title gets the cover, and all of
                                // them go out in a single Update.
                                updatedList2.forEachIndexed { index, item ->
                                    if (item is AISearchResultUiState.Book && item.toCoverKey() == key) {
                                        val updated = item.copy(cover = item.cover.withCover(CoverImage.CoverUrl(httpsUrl)))
                                        updatedList2[index] = updated
                                        updatedItems.add(updated)
                                    }
                                }
                                // If no row matches anymore, for example after the list was
                                // cleared, the URL stays cached but no Update is sent.
                                if (updatedItems.isNotEmpty()) {
                                    uiItemsState.value = updatedList2
                                    Logger.debug(logTag, "checkAndGetBookCover: updatedList=$updatedItems")
                                    uiEventsChannel.tryEmit(UiEvent.Update(updatedItems))
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // 请求结束后释放 Job 引用
                        coverJobs.remove(key, coroutineContext.job)
                    }
                }
        }
    }
}
