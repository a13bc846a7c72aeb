/*
 * Runs a book search page: it holds the search text, decides which of three pages is shown
 * (recommendations, AI results, traditional results), runs AI searches and records their progress,
 * and shows a one-time disclaimer dialog when the page opens. A search starts from the start
 * button, a retry or outside text, and asks the repository for a streamed AI search. Each stream
 * item updates the shared SearchSession, is re-emitted to the UI, or switches the page to
 * traditional results. Changes to the text and to the session both refresh the search bar state
 * through a debouncer. Page changes and the disclaimer flag decide when the soft keyboard is shown
 * or hidden.
 */
package com.solviria.app.page.search.normal

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setValueSafely
import com.solviria.app.core.network.sse.SseState
import com.solviria.app.core.utils.CoroutineDebouncer
import com.solviria.app.core.utils.createSharedFlow
import com.solviria.app.data.model.domain.search.ai.AiSearchEvent
import com.solviria.app.data.repository.config.IAppConfigRepository
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchMode
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream
import eventbus.EventBus
import util.holder.ConsumableHolder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import logging.Logger
import searchpage.SearchAction
import searchpage.SearchBarUiState
import searchpage.SearchNavigationEvent
import searchpage.SearchSession
import searchpage.VipEvent
import searchpage.VipPromptEvent
import dialog.TextValue
import tracker.SearchTracker

/**
 * 搜索书籍页面的ViewModel
 */
class SearchBooksViewModel(
    private val appConfigRepository: IAppConfigRepository,
    private val searchBooksRepository: ISearchBooksRepository
) : BaseViewModel() {

    /**
     * Only checkAndShowDisclaimerDialog posts here, wrapped in ConsumableHolder so the UI can
     * consume the event.
     */
    private val dialogEventLive = MutableLiveData<ConsumableHolder<VipEvent>>()
    val dialogEvents: LiveData<ConsumableHolder<VipEvent>> = dialogEventLive

    /**
     * Starts with no value. The init observer checks for an explicit false, so while this is null,
     * switching to the recommend page does not show the keyboard.
     */
    private val isDisclaimerDialogShown = MutableLiveData<Boolean>()
    /**
     * 是否已点击确认免责声明
     */
    private var clickToConfirmDisclaimer = false
    /**
     * 是否已记录搜索模式
     */
    private var searchModeRecorded = false

    /**
     * 当前搜索框的内容
     */
    private val searchBooksText = MutableLiveData("")
    /**
     * Holds the raw, untrimmed input; getSearchText trims it before any check.
     */
    val searchBooksTextLive: LiveData<String> = searchBooksText

    /**
     * 初始状态的搜索栏UI状态
     */
    private val initialSearchBarState = SearchBarUiState(
        startEnabled = true,
        startClickable = false,
        startIcon = R.drawable.ic_start_search_unclickable,
        onClickStart = { onClickStartSearch() },
        onQueryChange = { AnalyticsUtil.trackEvent("rdify_ainvest_findBooksPage_searchArea_searchInput", mapOf("content" to getSearchText())) },
        startVisible = true,
        stopVisible = false,
        stopIcon = R.drawable.ic_stop_search,
        onClickStop = { onClickStopSearch() }
    )
    /**
     * Has no value until the first debounced refresh runs, so onClickStartSearch rejects clicks
     * until then.
     */
    private val searchBarUiState = MutableLiveData<SearchBarUiState>()
    val searchBarUiStateLive: LiveData<SearchBarUiState> = searchBarUiState

    /**
     * Created on first use with 100L; both the text observer and the session collector use this
     * one instance.
     */
    private val debouncer: Lazy<CoroutineDebouncer> = lazy { CoroutineDebouncer(100L) }

    /**
     * 控制软键盘显示和隐藏的事件
     */
    private val showSoftInputEvent = MutableLiveData<ConsumableHolder<Boolean>>()
    /**
     * true shows the keyboard and false hides it; it is set from page routing, the disclaimer flow
     * and search start.
     */
    val showSoftInputEventLive: LiveData<ConsumableHolder<Boolean>> = showSoftInputEvent

    /**
     * 当前显示的页面
     */
    private val currentPage = MutableLiveData<SearchNavigationEvent>()
    /**
     * The init observer reads each new page to decide the keyboard, and handleClickBack reads it
     * to choose between finishing and going back.
     */
    val currentPageLive: LiveData<SearchNavigationEvent> = currentPage

    /**
     * 当前的搜索操作
     */
    private val searchAction = MutableLiveData<SearchAction>()
    /**
     * Holds either Search(keyword) from search or Stop from cancelSearch.
     */
    val searchActionLive: LiveData<SearchAction> = searchAction

    /**
     * AI搜索事件
     */
    private val aiSearchEvents = createSharedFlow<AiSearchEvent>(extraBufferCapacity = 64)
    /**
     * Gets every AI stream event except KeywordQuery, which switches the page instead.
     */
    val aiSearchEvent = aiSearchEvents.asSharedFlow()

    /**
     * 搜索会话
     */
    private val searchSession = MutableStateFlow(SearchSession())
    /**
     * The UI reads this; updateSearchBarUiState uses its isSearching to switch between the start
     * and stop buttons.
     */
    val searchSessionFlow = searchSession.asStateFlow()
    /**
     * Cancelled and replaced at the start of each search.
     */
    private var searchJob: Job? = null
    /**
     * Set to the key of the latest search; cancelSearch and the KeywordQuery branch pass it to
     * cancelAiSearch.
     */
    private var aiSearchKey: SearchKey.AISearchKey? = null

    init {
        // On the recommend page the keyboard shows only when the disclaimer flag is false; either
        // result page hides it.
        currentPageLive.observeForever { searchRoute ->
            searchRoute?.apply {
                when (this) {
                    is SearchNavigationEvent.RecommendEvent -> {
                        if (isDisclaimerDialogShown.value == false) {
                            // 只有在没有显示免责声明弹窗时才显示软键盘
                            updateShowSoftInput(true)
                        }
                    }

                    is SearchNavigationEvent.AISearchResultEvent,
                    is SearchNavigationEvent.TraditionalSearchResultEvent -> {
                        updateShowSoftInput(false)
                    }
                }
            }
        }
        // LiveData sends the current value to a new observer, so this also schedules the first
        // search bar refresh.
        searchBooksTextLive.observeForever {
            updateSearchBarUiStateWithDebouncer()
        }
        // A StateFlow sends its current value first, so this also schedules a refresh right away.
        viewModelScope.launch {
            searchSession.collect {
                updateSearchBarUiStateWithDebouncer()
            }
        }
        // Runs after the observers are registered, so they see the first page switch.
        loadPageData()
    }

    /**
     * Always returns true, so the back press is consumed here; handleClickBack decides whether to
     * finish or go back to recommendations.
     */
    override fun isBackInterceptEnabled(): Boolean {
        Logger.d(logTag, "handleBackEvent")
        handleClickBack()
        return true
    }

    /**
     * 获取当前的搜索文本
     * @return 搜索文本
     */
    private fun getSearchText(): String {
        // Surrounding spaces are removed, so input like "  " counts as empty.
        return searchBooksText.value?.trim() ?: ""
    }

    private fun getDebouncer(): CoroutineDebouncer {
        return debouncer.value
    }

    /**
     * 处理返回按钮点击事件
     */
    private fun handleClickBack() {
        Logger.d(logTag, "handleClickBackAction")
        // Every back press first stops any running AI search and sets the Stop action, even on the
        // recommend page just before finishing.
        cancelSearch()
        currentPage.value?.apply {
            when (this) {
                is SearchNavigationEvent.RecommendEvent -> {
                    finish()
                }

                is SearchNavigationEvent.AISearchResultEvent -> {
                    // Clears the text before going back, so the start button becomes unclickable
                    // again.
                    updateSearchBooksText("")
                    switchCurrentPage(SearchNavigationEvent.RecommendEvent())
                }
                is SearchNavigationEvent.TraditionalSearchResultEvent -> {
                    updateSearchBooksText("")
                    switchCurrentPage(SearchNavigationEvent.RecommendEvent())
                }
            }
        }
    }

    /**
     * 处理开始搜索按钮点击事件
     */
    fun onClickStartSearch() {
        Logger.i(logTag, "handleClickStartSearchAction")
        // startClickable is true only when not searching and the trimmed text is non-empty, as
        // updateSearchBarUiState computes it.
        if (searchBarUiState.value?.startClickable != true) {
            Logger.w(logTag, "handleClickStartSearchAction: searchBtnEnable is false")
            return
        }
        val searchText = getSearchText()
        // Checked again because the bar state is refreshed through the debouncer and may lag
        // behind the text.
        if (searchText.isEmpty()) {
            Logger.w(logTag, "handleClickStartSearchAction: searchText is empty")
            return
        }
        // search switches to the AI result page, whose observer already hides the keyboard; this
        // call hides it directly as well.
        search(searchText)
        updateShowSoftInput(false)
        EventBus.get(SearchTracker::class.java).onSearch(searchText)
    }

    private fun onClickStopSearch() {
        Logger.i(logTag, "handleClickStopSearchAction")
        cancelSearch()
    }

    private fun initCurrentPage() {
        Logger.d(logTag, "initCurrentPage current page is RECOMMEND")
        switchCurrentPage(SearchNavigationEvent.RecommendEvent())
    }

    /**
     * 加载页面数据
     * 包括检查是否显示免责声明弹窗和初始化当前页面
     */
    private fun loadPageData() {
        Logger.d(logTag, "loadPageData")
        EventBus.get(SearchTracker::class.java).onLoad()
        // checkAndShowDisclaimerDialog starts its own coroutine and returns at once, so
        // initCurrentPage does not wait for the config read.
        viewModelScope.launch {
            checkAndShowDisclaimerDialog()
            initCurrentPage()
        }
    }

    private fun search(keyword: String) {
        Logger.d(logTag, "search: keyword=$keyword")
        // The page switches to AI results before the mode is known; a KeywordQuery event later
        // moves it to traditional results.
        switchCurrentPage(SearchNavigationEvent.AISearchResultEvent(keyword = keyword))
        updateSearchAction(SearchAction.Search(keyword))
        searchJob?.cancel()
        // Reset so that onSearchModeChanged reports the mode once for this new search.
        searchModeRecorded = false
        searchJob = viewModelScope.launch {
            val key = SearchKey.AISearchKey(keyword)
            aiSearchKey = key
            // The repository calls this lambda for each stream item, and each item is handled in
            // its own coroutine.
            searchBooksRepository.aiSearch(key) { searchStream ->
                viewModelScope.launch {
                    Logger.d(logTag, "search: collect stream=${searchStream}")
                    when (searchStream) {
                        is SearchStream.State -> {
                            // State items only replace the session's sseState, which can change
                            // isSearching and so the search bar.
                            updateSearchSessionFromSse(searchStream.state)
                        }

                        is SearchStream.Event -> {
                            when (searchStream.event) {
                                is AiSearchEvent.KeywordQuery -> {
                                    Logger.d(logTag, "search: is KeywordQuery, switch to traditional search page")
                                    // The first event of a search fixes its recorded mode; later
                                    // events cannot change the reported mode.
                                    onSearchModeChanged(SearchMode.TRADITIONAL)
                                    switchCurrentPage(SearchNavigationEvent.TraditionalSearchResultEvent(keyword = keyword))
                                    // Once on the traditional page, the AI search is cancelled, so
                                    // no further AI events are expected for it.
                                    aiSearchKey?.let {
                                        searchBooksRepository.cancelAiSearch(it)
                                    }
                                }
                                else -> {
                                    // Any other event counts as AI mode and is passed on to
                                    // aiSearchEvent collectors.
                                    onSearchModeChanged(SearchMode.AI)
                                    viewModelScope.launch {
                                        aiSearchEvents.emit(searchStream.event)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 切换当前页面
     */
    private fun switchCurrentPage(newPage: SearchNavigationEvent) {
        Logger.d(logTag, "switchCurrentPage: newPage=$newPage")
        currentPage.setValueSafely(newPage)
    }

    private fun updateSearchSessionFromSse(sseState: SseState) {
        // Writes sseState; updateSseState writes the separate searchSseState field.
        updateSearchSession(searchSession.value.copy(sseState = sseState))
    }

    /**
     * 更新搜索操作
     */
    private fun updateSearchAction(searchAction: SearchAction) {
        Logger.d(logTag, "updateSearchAction: searchAction=$searchAction")
        this.searchAction.setValueSafely(searchAction)
    }

    /**
     * 更新搜索栏UI状态
     */
    private fun updateSearchBarUiState() {
        // Example: not searching with text "abc" gives an enabled, clickable start button with the
        // clickable icon and the stop button hidden. While searching, the start button is disabled
        // and hidden and the stop button is shown, whatever the text. With empty text and no
        // search, start is enabled but not clickable.
        val searchSession = searchSession.value
        val isSearching = searchSession.isSearching
        val isSearchTextNotEmpty = getSearchText().isNotEmpty()
        Logger.d(logTag, "updateSearchBarUiState: searchSession=$searchSession, isSearching=$isSearching, isSearchTextNotEmpty=$isSearchTextNotEmpty")
        // Built from initialSearchBarState, so the click and query callbacks and stopIcon always
        // carry over.
        searchBarUiState.setValueSafely(
            initialSearchBarState.copy(
                startEnabled = isSearching.not(),
                startClickable = isSearching.not() && isSearchTextNotEmpty,
                startIcon = if (isSearching.not() && isSearchTextNotEmpty) {
                    R.drawable.ic_start_search_clickable
                } else {
                    R.drawable.ic_start_search_unclickable
                },
                startVisible = isSearching.not(),
                stopVisible = isSearching
            )
        )
    }

    private fun updateSearchBarUiStateWithDebouncer() {
        Logger.d(logTag, "updateSearchBarUiStateWithDebouncer")
        // Both the text observer and the session collector call this, so every refresh goes
        // through the same debouncer.
        getDebouncer().debounce(viewModelScope) {
            updateSearchBarUiState()
        }
    }

    private fun updateSearchBooksText(searchContent: String) {
        Logger.d(logTag, "updateSearchBooksText: searchContent=$searchContent")
        searchBooksText.setValueSafely(searchContent)
    }

    /**
     * 更新当前用户的搜索状态
     * @param newSearchStateSession 新的搜索状态会话
     */
    private fun updateSearchSession(newSearchStateSession: SearchSession) {
        Logger.d(logTag, "updateSearchSession: newSearchSession=$newSearchStateSession")
        // StateFlow drops a value equal to the current one, so an unchanged copy does not trigger
        // another bar refresh.
        searchSession.value = newSearchStateSession
    }

    /**
     * 更新显示或隐藏软键盘事件
     *
     * @param show 是否显示软键盘
     */
    private fun updateShowSoftInput(show: Boolean) {
        Logger.d(logTag, "updateShowHideSoftInputEvent: show=$show")
        // Uses setValue directly, so this must be called on the main thread.
        showSoftInputEvent.value = ConsumableHolder(show)
    }

    /**
     * 取消当前的搜索
     */
    private fun cancelSearch() {
        Logger.d(logTag, "cancelSearch")
        // Cancel analytics are sent only while a search is running; the repository cancel and the
        // Stop action always happen.
        if (searchSession.value.isSearching) {
            EventBus.get(SearchTracker::class.java).onCancel()
            AnalyticsUtil.trackEvent("rdify_ainvest_findBook_searchArea_stop", mapOf("content" to getSearchText()))
        }
        aiSearchKey?.let {
            searchBooksRepository.cancelAiSearch(it)
        }
        updateSearchAction(SearchAction.Stop)
    }

    /**
     * 当搜索模式确定时调用
     * 每次搜索只记录一次搜索模式，并上报相关统计
     * @param searchMode 本次搜索使用的搜索模式
     */
    private fun onSearchModeChanged(searchMode: SearchMode) {
        // Reports once per search; search resets the flag.
        if (searchModeRecorded) {
            return
        }
        searchModeRecorded = true
        EventBus.get(SearchTracker::class.java).onModeSelected(searchMode)
        // TRADITIONAL and ADVANCE are both reported as "precise", and AI as "ai_search".
        val type: String = when (searchMode) {
            SearchMode.TRADITIONAL -> {
                "precise"
            }
            SearchMode.AI -> {
                "ai_search"
            }
            SearchMode.ADVANCE -> {
                "precise"
            }
            SearchMode.UNKNOWN -> {
                ""
            }
        }
        AnalyticsUtil.trackEvent("rdify_ainvest_findBooksPage_searchArea_searchSubmitBtn", mapOf("content" to getSearchText(), "type" to type))
    }

    /**
     * 重试搜索
     */
    fun retrySearch() {
        Logger.d(logTag, "research")
        // Uses the raw text, unlike onClickStartSearch, so whitespace-only text passes this check
        // and is searched as is.
        val searchText = searchBooksText.value
        if (searchText.isNullOrEmpty()) {
            Logger.e(logTag, "research: currentSearchText is null or empty")
            return
        }
        search(searchText)
    }

    /**
     * 检查并显示免责声明弹窗
     */
    private fun checkAndShowDisclaimerDialog() {
        // Runs in a new coroutine, so loadPageData continues without waiting for the stored flag.
        viewModelScope.launch {
            val hasShownDisclaimerDialog = appConfigRepository.hasShownDisclaimerDialog()
            Logger.d(logTag, "checkAndShowDisclaimerDialog: hasShownDisclaimerDialog=$hasShownDisclaimerDialog")
            if (hasShownDisclaimerDialog.not()) {
                // Confirming marks the disclaimer as accepted for this page. Only a checked
                // confirm saves the flag, and only a saved flag stops the dialog on later visits.
                dialogEventLive.value = ConsumableHolder(
                    VipPromptEvent(
                        title = TextValue.Res(com.readify.app.cn.R.string.str_about_the_service),
                        content = TextValue.Res(com.readify.app.cn.R.string.str_about_the_service_desc),
                        onConfirmClick = { checked: Boolean ->
                            Logger.d(logTag, "onClickConfirmBtn: checked=$checked")
                            clickToConfirmDisclaimer = true
                            if (checked) {
                                viewModelScope.launch {
                                    appConfigRepository.saveShownDisclaimerDialog()
                                }
                            }
                        }
                    )
                )
                // Setting the flag to true keeps the recommend-page observer from showing the
                // keyboard over the dialog.
                updateIsDisclaimerDialogShown(true)
            } else {
                // If the dialog was already accepted before, the keyboard is shown at once
                // instead.
                updateShowSoftInput(true)
            }
        }
    }

    fun onSearchBooksTextChanged(text: CharSequence) {
        Logger.d(logTag, "onSearchBooksTextChanged: text=$text")
        updateSearchBooksText(text.toString())
    }

    /**
     * When the UI reports the dialog closed (false), the page finishes unless the user clicked
     * confirm, in which case the keyboard is shown.
     */
    fun updateIsDisclaimerDialogShown(shown: Boolean) {
        Logger.d(logTag, "updateIsDisclaimerDialogShown: shown=$shown, clickToConfirmDisclaimer=$clickToConfirmDisclaimer")
        isDisclaimerDialogShown.setValueSafely(shown)
        if (shown.not()) {
            if (clickToConfirmDisclaimer.not()) {
                finish()
            } else {
                updateShowSoftInput(true)
            }
        }
    }

    /**
     * Skips the startClickable and trim checks in onClickStartSearch and searches the given text
     * directly.
     */
    fun updateSearchBooksTextAndSearch(searchContent: String) {
        Logger.d(logTag, "updateSearchBooksTextAndSearch: searchContent=$searchContent")
        updateSearchBooksText(searchContent)
        search(searchContent)
    }

    /**
     * Writes searchSseState, separate from the sseState set by AI stream State items.
     */
    fun updateSseState(sseState: SseState) {
        updateSearchSession(searchSession.value.copy(searchSseState = sseState))
    }
}
