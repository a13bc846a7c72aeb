/*
 * Builds the search recommend page's data: a list of example prompts and search history, plus the
 * book source settings shown in a dialog. loadPageData must run first. It stores params, which the
 * lazy prompt list reads, starts the collectors in setupObserver, then asks the repository to
 * load. Book source state is kept twice: a snapshot from the last successful load in plain fields,
 * and editable copies in LiveData that reset restores from that snapshot. Callbacks built into
 * each UI state send clicks back to the private handlers here, which edit the LiveData copies or
 * submit them.
 */
package com.solviria.app.page.search.normal.fragment.recommend

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.readify.app.cn.R
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.CoroutineDebouncer
import com.solviria.app.data.model.domain.search.BookSourceInfo
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.core.extensions.updateValue
import com.solviria.app.page.search.normal.SearchBooksActivity
import com.solviria.app.page.search.normal.SearchBooksViewModel
import com.solviria.app.page.search.normal.fragment.BaseSearchFragmentViewModel
import searchrecommend.BookSourceCaptureUiState
import searchrecommend.BookSourceUiState
import app.search.recommend.SearchRecommendItem
import searchrecommend.toBookSource
import searchrecommend.toUiState
import searchpage.SearchAction
import logging.Logger
import tracking.SearchEvent
import dialog.TextValue
import eventbus.EventBus
import util.holder.ConsumableHolder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine

class SearchRecommendViewModel(
    searchBooksViewModel: SearchBooksViewModel,
    private val appContext: Context,
    private val searchBooksRepository: ISearchBooksRepository
) : BaseSearchFragmentViewModel(searchBooksViewModel) {
    companion object {
    }

    /**
     * Set by loadPageData and read only when examplePromptItems is first built, so later changes
     * to params do not change the prompts already shown.
     */
    private var params: SearchBooksActivity.Params? = null
    /**
     * Used only to delay capture-count text edits, with a 200 ms value.
     */
    private val debouncer = CoroutineDebouncer(200L)
    /**
     * Snapshot of the sources from the last successful load; handleResetAction restores
     * mutableBookSources from it, while clicks edit only the LiveData copy.
     */
    private var bookSourceUiStates: List<BookSourceUiState>? = null
    /**
     * Snapshot of the capture state from the last successful load, kept as the restore point for
     * handleResetAction.
     */
    private var latestCaptureUiState: BookSourceCaptureUiState? = null

    /**
     * Both jobs are kept so setupObserver can cancel earlier collectors before launching new ones;
     * otherwise a second call would collect each flow twice.
     */
    private var observeSearchRecordJob: Job? = null
    private var observeBookSourceInfoJob: Job? = null
    /**
     * Held in a field so the same instance can be removed in onCleared, because observeForever is
     * not tied to any lifecycle.
     */
    private val searchActionObserver = Observer<SearchAction> { onSearchRecordEvent(it) }

    private val mutableSearchItems = MutableLiveData<List<SearchRecommendItem>>()
    val searchItems: LiveData<List<SearchRecommendItem>> = mutableSearchItems

    /**
     * Set to true when the settings dialog opens, and to false on a successful submit, on dialog
     * dismissal and on a non-Idle load that is not Success.
     */
    private val mutableLoadingState = MutableLiveData<ConsumableHolder<Boolean>>()
    val loadingState: LiveData<ConsumableHolder<Boolean>> = mutableLoadingState

    private val mutableBookSources = MutableLiveData<List<BookSourceUiState>>()
    val bookSources: LiveData<List<BookSourceUiState>> = mutableBookSources

    private val mutableCaptureUiState = MutableLiveData<BookSourceCaptureUiState>()
    val captureUiState: LiveData<BookSourceCaptureUiState> = mutableCaptureUiState

    /**
     * Trims the text and parses it, so " 12 " gives 12 and "abc" or "" gives null. The state is
     * published only when the parsed value differs from the current count, so retyping the same
     * number emits nothing.
     */
    private fun setCaptureCountFromText(s: CharSequence, bookSourceCaptureUiState: BookSourceCaptureUiState) {
        val newCaptureCount = s.toString().trim().toIntOrNull()
        if (newCaptureCount != bookSourceCaptureUiState.captureCountEachSource) {
            mutableCaptureUiState.value = bookSourceCaptureUiState.withCaptureCountEachSource(newCaptureCount)
        }
    }

    private fun loadSearchRecordList() {
        Logger.debug(logTag, "loadSearchRecordList")
        // Only starts the load; the records reach the page through searchRecordListFlow, which
        // setupObserver collects.
        viewModelScope.launch { searchBooksRepository.loadSearchRecordList() }
    }

    private fun onClickSearchContent(searchContent: String) {
        Logger.debug(logTag, "onClickSearchContext: searchContent=${searchContent}")
        searchBooksViewModel.updateSearchBooksTextAndSearch(searchContent)
    }

    /**
     * Lazy, so the header item is created once and reused on every list rebuild.
     */
    private val trySayingHeader by lazy { createTrySayingHeader() }

    private fun createTrySayingHeader(): SearchRecommendItem.GroupUiState {
        return SearchRecommendItem.GroupUiState(TextValue.Res(R.string.str_try_saying_something_like_this))
    }

    private val examplePromptItems by lazy { buildExamplePromptItems() }

    /**
     * Example: one latest prompt asks the repository for 3 - 1 = 2 random prompts and appends
     * their text after it; four latest prompts request none and keep all four. With params still
     * null, three random prompts are requested. The caller's lazy delegate runs this only once.
     */
    private fun buildExamplePromptItems(): List<SearchRecommendItem.PromptUiState> {
        var prompts: List<String> = params?.latestPrompts ?: emptyList()
        // Top up with random example prompts so that at least three are shown
        if (prompts.size < 3) {
            val count1 = 3 - prompts.size
            val randomPrompts = searchBooksRepository.getRandomExamplePrompts(count1, 1)
            prompts = prompts + randomPrompts.map { it.text }
        }
        return prompts.map {
            // The click lambda's own parameter is the clicked PromptUiState and shadows the prompt
            // string inside it.
            SearchRecommendItem.PromptUiState(TextValue.Text(it)) { onExamplePromptClick(it) }
        }
    }

    private fun onExamplePromptClick(it: SearchRecommendItem.PromptUiState) {
        // Resolves the item's text against the app context and runs a search with it before
        // reporting the click.
        onClickSearchContent(it.content.resolve(appContext).toString())
        AnalyticsUtil.reportClick("rdify_ainvest_findBooksPage_suggestionArea_suggestionItem")
    }

    private val searchHistoryHeader by lazy { createSearchHistoryHeader() }

    private fun createSearchHistoryHeader(): SearchRecommendItem.GroupUiState {
        return SearchRecommendItem.GroupUiState(TextValue.Res(R.string.str_search_history))
    }

    /**
     * Only Search actions record their keyword; any other SearchAction is ignored.
     */
    private fun onSearchRecordEvent(event: SearchAction) {
        if (event is SearchAction.Search) {
            addOrUpdateSearchRecord(event.keyword)
        }
    }

    private fun showBookSourceSettingDialog() {
        Logger.debug(logTag, "showBookSourceSettingDialog")
        // Resetting first makes the dialog open with the last loaded settings and drops any edits
        // that were never confirmed.
        handleResetAction()
        mutableLoadingState.value = ConsumableHolder(true)
        EventBus.get(SearchEvent::class.java).onShowBookSourceDialog()
        AnalyticsUtil.reportExposure("rdify_ainvest_findBook")
    }

    private fun addOrUpdateSearchRecord(content: String) {
        Logger.debug(logTag, "addOrUpdateSearchRecordList: content=${content}")
        searchBooksRepository.addOrUpdateSearchRecordList(content)
    }

    private fun deleteSearchRecord(searchRecord: SearchRecommendItem.RecordUiState) {
        Logger.debug(logTag, "deleteSearchRecord: searchRecord=${searchRecord}")
        searchBooksRepository.deleteSearchRecord(searchRecord.content.resolve(appContext).toString())
    }

    /**
     * At least one source must stay selected. Example: with two selected, deselecting one gives
     * selectedCount 2 and is allowed; with one selected, deselecting it shows a toast and changes
     * nothing. Selecting is never blocked. Every entry whose sourceId matches is toggled, and a
     * null list leaves the state unchanged.
     */
    private fun handleClickBookSourceUiState(bookSourceUiState: BookSourceUiState) {
        Logger.debug(logTag, "handleClickBookSourceUiState: bookSourceUiState=${bookSourceUiState}")
        val newSelectedState = !bookSourceUiState.isSelected
        if (!newSelectedState) {
            val selectedCount = mutableBookSources.value?.count { it.isSelected } ?: 0
            if (selectedCount <= 1) {
                Logger.debug(logTag, "handleClickBookSourceUiState: select at least one source")
                showToast(R.string.str_select_at_least_one_store)
                return
            }
        }
        mutableBookSources.value?.let { list ->
            mutableBookSources.value = list.map {
                if (it.sourceId == bookSourceUiState.sourceId) {
                    it.copy(isSelected = newSelectedState)
                } else {
                    it
                }
            }
        }
    }

    private fun handleClickConfirmAction(bookSourceCaptureUiState: BookSourceCaptureUiState) {
        Logger.info(logTag, "handleClickConfirmAction: bookSourceCaptureUiState=${bookSourceCaptureUiState}")
        AnalyticsUtil.reportClick("rdify_ainvest_findBook_bottomBar_applyBtn")
        // An invalid count stops here with a toast, before any list or request is built.
        if (!bookSourceCaptureUiState.isCaptureCountValid) {
            showToast(R.string.str_please_enter_a_number_between1_and_30)
            Logger.warn(logTag, "handleClickConfirmAction: capture count is invalid")
            return
        }
        val bookSourceList = mutableBookSources.value
        bookSourceList ?: run {
            Logger.error(logTag, "handleClickConfirmAction: list is null")
            return
        }
        // Converts every source in the current list, selected or not, so the submitted info
        // carries the full list with each entry's selection state.
        val bookSourceEntityList =
            bookSourceList.map { bookSourceUiState -> bookSourceUiState.toBookSource(appContext) }
        val bookSourceInfo = BookSourceInfo(
            bookSourceList = bookSourceEntityList,
            captureCountEachSource = bookSourceCaptureUiState.captureCountEachSource ?: 0,
            sourceCount = bookSourceCaptureUiState.sourceCount,
            totalCaptureCount = bookSourceCaptureUiState.totalCaptureCount
        )
        // The loading flag is cleared only on success; on failure only a toast is shown, and
        // hideLoading runs in both cases.
        viewModelScope.launch {
            showLoading()
            val result = searchBooksRepository.submitBookSource(bookSourceInfo)
            if (result is Result.Success) {
                mutableLoadingState.value = ConsumableHolder(false)
            } else {
                showToast(R.string.str_request_failed_please_try_again)
            }
            hideLoading()
        }
        // Fires at once, without waiting for the submit result, and reports the full list size as
        // sourceCount rather than the state's own sourceCount.
        EventBus.get(SearchEvent::class.java).onConfirmBookSource(
            sourceCount = bookSourceInfo.bookSourceList.size,
            captureCountEachSource = bookSourceInfo.captureCountEachSource
        )
    }

    private fun handleClickDecreaseAction(bookSourceCaptureUiState: BookSourceCaptureUiState) {
        Logger.debug(logTag, "handleClickDecreaseAction: bookSourceCaptureUiState=${bookSourceCaptureUiState}")
        // Example: a count of 5 becomes 4 once canDecrease allows it; a null count is left
        // unchanged.
        if (!bookSourceCaptureUiState.canDecrease) {
            Logger.warn(logTag, "handleClickIncreaseAction: can't decrease")
            return
        }
        val captureCountEachSource = bookSourceCaptureUiState.captureCountEachSource
        captureCountEachSource ?: run {
            Logger.warn(logTag, "handleClickDecreaseAction: captureCountEachSource is null")
            return
        }
        val newCaptureCount = captureCountEachSource - 1
        mutableCaptureUiState.value = bookSourceCaptureUiState.withCaptureCountEachSource(newCaptureCount)
    }

    /**
     * Mirrors the decrease handler: a count of 5 becomes 6 once canIncrease allows it, and a null
     * count is left unchanged.
     */
    private fun handleClickIncreaseAction(bookSourceCaptureUiState: BookSourceCaptureUiState) {
        Logger.debug(logTag, "handleClickIncreaseAction: bookSourceCaptureUiState=${bookSourceCaptureUiState}")
        if (!bookSourceCaptureUiState.canIncrease) {
            Logger.warn(logTag, "handleClickIncreaseAction: can't increase")
            return
        }
        val captureCountEachSource = bookSourceCaptureUiState.captureCountEachSource
        captureCountEachSource ?: run {
            Logger.warn(logTag, "handleClickIncreaseAction: captureCountEachSource is null")
            return
        }
        val newCaptureCount = captureCountEachSource + 1
        mutableCaptureUiState.value = bookSourceCaptureUiState.withCaptureCountEachSource(newCaptureCount)
    }

    private fun handleResetAction() {
        Logger.info(logTag, "handleResetAction")
        // Publishes fresh copies of the snapshot and leaves the snapshot itself as the restore
        // point; a null snapshot leaves the LiveData as it is.
        bookSourceUiStates?.let { list ->
            list.map { it.copy() }
                .also { mutableBookSources.updateValue(it) }
        }
        latestCaptureUiState?.let { state ->
            state.copy()
                .also { mutableCaptureUiState.updateValue(it) }
        }
    }

    private fun loadBookSourceInfo() {
        Logger.debug(logTag, "loadBookSourceInfo")
        // Only starts the load; the result reaches this class through bookSourceInfoFlow, which
        // setupObserver collects.
        viewModelScope.launch { searchBooksRepository.loadBookSourceInfo(true) }
    }

    fun loadPageData(params: SearchBooksActivity.Params) {
        Logger.debug(logTag, "loadPageData: params=${params}")
        this.params = params
        // The observers are attached before the loads start, so results that the loads emit have
        // collectors in place.
        setupObserver()
        loadSearchRecordList()
        loadBookSourceInfo()
    }

    fun onClickBookSourceSetting() {
        Logger.debug(logTag, "onClickBookSourceSetting")
        // Opens the dialog through the event bus, then sends the setting-click event and the click
        // report.
        showBookSourceSettingDialog()
        EventBus.get(SearchEvent::class.java).onClickBookSourceSetting()
        AnalyticsUtil.reportClick("rdify_ainvest_findBooksPage_settingArea_storePreferencesBtn")
    }

    /**
     * Public and safe to call again for its flow collectors, since each earlier job is cancelled
     * before relaunch.
     */
    fun setupObserver() {
        Logger.debug(logTag, "setupObserver")
        observeSearchRecordJob?.cancel()
        observeSearchRecordJob = viewModelScope.launch {
            // Combine emits only after both flows have emitted once, then on each emission of
            // either flow. The prompt group value is ignored and only triggers a rebuild, because
            // the prompt items are fixed by their lazy delegate. Prompts come before history, and
            // each group's header is added only when that group is not empty.
            combine(
                searchBooksRepository.searchRecordListFlow,
                searchBooksRepository.examplePromptGroupListFlow
            ) { records, _ ->
                val resultWrapper = mutableListOf<SearchRecommendItem>()
                if (examplePromptItems.isNotEmpty()) {
                    resultWrapper.add(trySayingHeader)
                    resultWrapper.addAll(examplePromptItems)
                }
                if (records.isNotEmpty()) {
                    resultWrapper.add(searchHistoryHeader)
                    resultWrapper.addAll(records.map { record ->
                        SearchRecommendItem.RecordUiState(
                            TextValue.Text(record.text),
                            onClickItemAction = {
                                onClickSearchContent(it.content.resolve(appContext).toString())
                                EventBus.get(SearchEvent::class.java).onClickSearchRecord()
                                AnalyticsUtil.reportClick("rdify_ainvest_findBooksPage_historyArea_historyItem")
                            },
                            onClickDeleteAction = {
                                deleteSearchRecord(it)
                                EventBus.get(SearchEvent::class.java).onDeleteSearchRecord()
                            }
                        )
                    })
                }
                resultWrapper
            }.collect {
                mutableSearchItems.value = it
            }
        }
        observeBookSourceInfoJob?.cancel()
        observeBookSourceInfoJob = viewModelScope.launch {
            searchBooksRepository.bookSourceInfoFlow.collect { result ->
                Logger.debug(logTag, "bookSourceInfoFlow collect: result=${result}")
                // Idle results are skipped. Success rebuilds both snapshots and their LiveData
                // copies, and any other result only clears the loading flag.
                if (result != Result.Idle) {
                    if (result is Result.Success) {
                        // The result data is cast to BookSourceInfo to read its source list and
                        // capture settings.
                        val bookSourceInfo = result.data as BookSourceInfo
                        val bookSourceList = bookSourceInfo.bookSourceList
                            .map { bookSourceEntity ->
                                bookSourceEntity.toUiState { bookSourceUiState ->
                                    handleClickBookSourceUiState(bookSourceUiState)
                                }
                            }
                        // The snapshot is stored before copies are published, so a later reset
                        // restores this load and not any edits made after it.
                        bookSourceUiStates = bookSourceList
                        bookSourceList.map { it.copy() }
                            .also { mutableBookSources.updateValue(it) }
                        // Wires each dialog action back to the handlers in this class; each
                        // handler receives the state the UI passes in, not a stored one.
                        latestCaptureUiState = bookSourceInfo.toUiState(
                            onClickIncreaseAction = { bookSourceCaptureUiState ->
                                handleClickIncreaseAction(bookSourceCaptureUiState)
                            },
                            onClickDecreaseAction = { bookSourceCaptureUiState ->
                                handleClickDecreaseAction(bookSourceCaptureUiState)
                            },
                            onTextChangeAction = { s, bookSourceCaptureUiState ->
                                debouncer.debounce(viewModelScope) {
                                    // Runs through the debouncer started just above, so the count
                                    // is parsed only after the delay and not on every keystroke.
                                    setCaptureCountFromText(s, bookSourceCaptureUiState)
                                }
                            },
                            onClickResetAction = { handleResetAction() },
                            onClickConfirmAction = { bookSourceCaptureUiState ->
                                handleClickConfirmAction(bookSourceCaptureUiState)
                            },
                            onAfterDismissDialog = { mutableLoadingState.value = ConsumableHolder(false) }
                        )
                        // The non-null assertion holds because the field was assigned just above.
                        latestCaptureUiState!!.copy()
                            .also { mutableCaptureUiState.updateValue(it) }
                    } else {
                        mutableLoadingState.value = ConsumableHolder(false)
                    }
                }
            }
        }

        // Observes the shared search actions so that each search keyword is added to the history;
        // the observer is removed in onCleared.
        searchBooksViewModel.searchActionLive.observeForever(searchActionObserver)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Reports page exposure on every resume, not only on the first.
        AnalyticsUtil.reportExposure("rdify_ainvest_findBooksPage")
    }

    override fun onCleared() {
        // Removes the observer before the parent clears, so the shared LiveData does not keep a
        // reference to this cleared view model.
        searchBooksViewModel.searchActionLive.removeObserver(searchActionObserver)
        super.onCleared()
    }

}
