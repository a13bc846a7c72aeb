/*
 * Runs a keyword search across book sources and turns the streamed results into a header LiveData
 * and a content LiveData. search() cancels any earlier search, resets totalResult to the
 * repository's full source id set and starts traditionalSearch. Its callback sends events to
 * handleSearchEvent and connection states to sseStateFlow. The collector in init maps each state
 * to a header and schedules a debounced rebuild of the content state, as each Book event does too.
 * A Stop action from the parent view model cancels the running search, and clicking an item opens
 * either a third-party or an OpenLibrary detail page.
 */
package com.solviria.app.page.search.normal.fragment.result.traditional

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope

import com.readify.app.cn.R
import com.solviria.app.core.extensions.setValueSafely
import com.solviria.app.core.network.sse.SseState
import com.solviria.app.core.network.sse.isSearching
import com.solviria.app.core.utils.CoroutineDebouncer
import com.solviria.app.data.model.domain.search.KeywordSearchEvent
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.domain.search.SearchBookResult
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream
import com.solviria.app.page.book.detail.openlibrary.BookDetailActivity
import com.solviria.app.page.book.detail.openlibrary.BookDetailFragment
import com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailActivity
import com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailFragment
import com.solviria.app.page.browser.BrowserActivity
import com.solviria.app.page.search.normal.SearchBooksViewModel
import com.solviria.app.page.search.normal.fragment.BaseSearchFragmentViewModel
import com.solviria.data.model.book.BookSource

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import logging.Logger

import searchpage.SearchAction

import dialog.TextValue

import search.result.toSearchBookItemUiState
import search.result.SearchBookItemUiState
import search.result.SearchResultHeaderUiState
import search.result.SearchResultUiState

class TraditionalSearchResultViewModel(
    searchBooksViewModel: SearchBooksViewModel,
    private val appContext: Context,
    private val searchBooksRepository: ISearchBooksRepository
) : BaseSearchFragmentViewModel(searchBooksViewModel) {

    // 搜索书籍的部分

    private var searchJob: Job? = null

    /**
     * Assigned in init and registered with observeForever, so it has no lifecycle owner and must
     * be removed in onCleared; otherwise the parent LiveData keeps holding this view model.
     */
    private val searchActionObserver: Observer<SearchAction>

    /**
     * Key of the latest search; cancelSearch uses it, and it is not cleared after cancelling, so a
     * later cancel targets the same key again.
     */
    private var currentSearchKey: SearchKey.TraditionalSearchKey? = null

    /**
     * Starts as Idle, so the collector in init shows the normal header as soon as it starts; a
     * StateFlow skips a value equal to the current one, so a repeated identical state does not run
     * the collector again.
     */
    private val sseStateFlow = MutableStateFlow<SseState>(SseState.Idle)

    /**
     * Serves both as the baseline copied for each new search and as the lock object for the
     * synchronized writes to totalResult.
     */
    private val emptyResult: SearchBookResult = SearchBookResult()

    /**
     * Replaced as a whole by each Book event and read by the header and content builders.
     */
    private var totalResult = emptyResult

    // 标题状态
    private val headerState = MutableLiveData<SearchResultHeaderUiState>()
    val headerStateLive: MutableLiveData<SearchResultHeaderUiState> = headerState

    // 内容状态
    private val uiState = MutableLiveData<SearchResultUiState>()
    val uiStateLive: LiveData<SearchResultUiState> = uiState

    /**
     * Content rebuilds go through this debouncer, created with 200L, rather than running directly
     * on every event or state change.
     */
    private val debouncer by lazy {
        CoroutineDebouncer(200L)
    }

    /**
     * A single Loading instance is reused, so each loading content state is the same object.
     */
    private val loadingState: SearchResultUiState.Loading by lazy {
        SearchResultUiState.Loading()
    }

    init {
        // Collects for the whole life of viewModelScope, so one collector serves every search this
        // view model starts.
        viewModelScope.launch {
            sseStateFlow.collect { sseState ->
                Logger.d(logTag, "searchBookStateFlow collect: sseState=$sseState")
                when (sseState) {
                    SseState.Idle -> {
                        // 展示普通标题
                        showNormalHeader()
                    }
                    SseState.Connecting -> {
                        // 展示加载中标题
                        showLoadingHeader()
                    }
                    SseState.Streaming -> {
                        // 展示加载中标题
                        showLoadingHeader()
                    }
                    SseState.Completed -> {
                        // 展示普通标题
                        showNormalHeader()
                    }
                    is SseState.Failed -> {
                        // 网络连接异常
                        // 展示普通标题
                        showNormalHeader()
                        // Failed and Timeout both end with the normal header and the same
                        // connection toast.
                        showToast(R.string.str_connection_unstable)
                    }
                    SseState.Timeout -> {
                        // 超时
                        // 展示普通标题
                        showNormalHeader()
                        showToast(R.string.str_connection_unstable)
                    }
                    is SseState.Unknown -> {
                        // do nothing
                    }
                }

                // Runs after every state, including Unknown, because the content choice in
                // updateSearchResultUiState depends on whether the state still counts as
                // searching.
                updateSearchResultUiStateWithDebouncer()
            }
        }

        // Only Stop has an effect; Search actions are ignored here, and searches start only
        // through loadPageData.
        searchActionObserver = Observer { action ->
            when (action) {
                SearchAction.Stop -> {
                    Logger.d(logTag, "observe cancel search action, cancel traditional search")
                    cancelSearch()
                }
                is SearchAction.Search -> {
                    // do nothing
                }
            }
        }
        searchBooksViewModel.searchActionLive.observeForever(searchActionObserver)
    }

    // region: 事件处理

    /**
     * 处理点击图书事件
     */
    private fun handleClickSearchBookItem(searchBookItemUiState: SearchBookItemUiState) {
        // Chooses the destination from the item: with a detail URL it builds a third-party detail
        // request, and with no URL but an s3Id it builds an OpenLibrary request. Title, author and
        // source name are resolved to plain strings through appContext first.
        val thirdPartyBookDetailUrl = searchBookItemUiState.thirdPartyBookDetailUrl
        val title = searchBookItemUiState.title.resolve(appContext).toString()
        val author = searchBookItemUiState.author.resolve(appContext).toString()
        val coverImage = searchBookItemUiState.cover.image
        Logger.d(
            logTag,
            "handleClickSearchBookItemUiState: title=$title, thirdPartyBookDetailUrl=$thirdPartyBookDetailUrl"
        )
        // 有详情链接时打开第三方书籍详情，否则用 s3Id 打开 OpenLibrary 书籍详情
        val navigationRequest = if (!searchBookItemUiState.hasNoDetailUrl()) {
            // 打开第三方书籍详情
            ThirdPartyBookDetailActivity.createLaunchRequest(
                ThirdPartyBookDetailFragment.Params(
                    nativeUUID = searchBookItemUiState.nativeUUID,
                    searchKey = searchBookItemUiState.searchKey,
                    searchBookDetailUrl = thirdPartyBookDetailUrl,
                    title = title,
                    author = author,
                    coverUrl = coverImage.url,
                    bookSource = BookSource.ThirdPartySource(
                        id = searchBookItemUiState.bookSourceId,
                        sourceName = searchBookItemUiState.bookSource.resolve(appContext)
                            .toString()
                    ),
                    fromBookReadPage = false
                )
            )
        } else {
            // 没有详情链接，用 s3Id 生成书籍详情
            val s3Id = searchBookItemUiState.s3Id

            // With no detail URL and an empty s3Id there is nowhere to go, so the click only logs
            // a warning.
            if (s3Id.isEmpty()) {
                Logger.w(logTag, "handleClickSearchBookItemUiState: s3Id is empty")
                null
            } else {
                // 使用 OpenLibrary 书籍
                BookDetailActivity.createLaunchRequest(
                    BookDetailFragment.Params(
                        nativeUUID = searchBookItemUiState.nativeUUID,
                        searchKey = searchBookItemUiState.searchKey,
                        openLibraryId = s3Id,
                        sourceName = BookSource.OpenLibrarySource.sourceName,
                        fromBookReadPage = false
                    ),
                )
            }
        }

        // Only a non-null request leads to navigation.
        if (navigationRequest != null) {
            navigate(navigationRequest)
        }
    }

    private fun handleSearchEvent(sseEvent: KeywordSearchEvent) {
        when (sseEvent) {
            is KeywordSearchEvent.Book -> {
                // The event carries the full accumulated result, so it replaces totalResult
                // instead of being merged into it.
                totalResult = sseEvent.totalBookResult

                // 重新更新加载中标题
                if (headerState.value?.showLoading == true) {
                    // Refreshes the header only while it already shows loading, so a late event
                    // after Completed or Failed does not turn the normal header back into a
                    // loading one.
                    showLoadingHeader()
                }

                updateSearchResultUiStateWithDebouncer()
            }

            KeywordSearchEvent.End -> {
                // do nothing
            }

            is KeywordSearchEvent.Unknown -> {
                // do nothing
            }
        }
    }

    // endregion

    // region: 页面操作

    private fun hideAllContentViews() {
        Logger.d(logTag, "hideAllContentViews")
        uiState.setValueSafely(SearchResultUiState.Idle)
    }

    /**
     * Order matters: the old search is cancelled and its data cleared before the new key is
     * created, so stale results cannot mix into the new list.
     */
    private fun search(keyword: String) {
        Logger.d(logTag, "search: keyword=$keyword")

        // 取消以前的搜索
        cancelSearchAndClearData()

        // 强制取消, 防止cancelSearchAndClearData没有取消
        searchJob?.cancel()

        // The job covers only this setup block; stream items are handled in separate coroutines on
        // viewModelScope, so stopping the stream goes through cancelTraditionalSearch.
        searchJob = viewModelScope.launch {
            // 重置结果并记录全部渠道
            val builtinBookSourceIdList: Set<String> =
                searchBooksRepository.totalSourceIdSet

            // Holds the same lock as clearTotalSearchBookResult while totalResult is replaced.
            synchronized(emptyResult) {
                totalResult = emptyResult.copy(totalSourceIdSet = builtinBookSourceIdList)
            }

            val searchKey = SearchKey.TraditionalSearchKey(keyword)

            // Stored before traditionalSearch starts, so a Stop during streaming can cancel this
            // key.
            currentSearchKey = searchKey

            // Each stream item is handled in its own coroutine on viewModelScope.
            searchBooksRepository.traditionalSearch(searchKey) { searchStream ->
                viewModelScope.launch {
                    Logger.d(logTag, "search: collect stream=$searchStream")
                    when (searchStream) {
                        is SearchStream.Event -> {
                            // 处理搜索事件
                            val searchEvent = searchStream.event as KeywordSearchEvent
                            // The cast assumes this stream only delivers KeywordSearchEvent; any
                            // other event type would throw here.
                            handleSearchEvent(searchEvent)
                        }

                        is SearchStream.State -> {
                            // 处理搜索状态
                            val sseState = searchStream.state
                            // The state goes to the local flow for header and content, and also to
                            // the parent view model.
                            sseStateFlow.value = sseState
                            searchBooksViewModel.updateSseState(sseState)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the progress text from set sizes, clamping loaded to total. For example, 12 loaded
     * and 10 total logs a warning and shows "10/10"; 3 of 10 shows "3/10".
     */
    private fun showLoadingHeader() {
        val totalResult = totalResult
        val totalSourceCount = totalResult.totalSourceIdSet.size
        var loadedSourceCount = totalResult.loadedSourceIdSet.size
        if (loadedSourceCount > totalSourceCount) {
            Logger.w(
                logTag,
                "showLoadingHeader: loadedSourceCount large than totalSourceCount. loadedSourceIdSet=${totalResult.loadedSourceIdSet}, totalSourceIdSet=${totalResult.totalSourceIdSet}"
            )
            loadedSourceCount = totalSourceCount
        }

        // 10 stores loaded.
        val text = appContext.getString(
            R.string.str_stores_loaded,
            "$loadedSourceCount/$totalSourceCount"
        )
        headerState.setValueSafely(
            SearchResultHeaderUiState(
                TextValue.Text(text),
                showLoading = true
            )
        )
    }

    /**
     * Reads the keyword from the parent's search text, using an empty string when it is null.
     */
    private fun showNormalHeader() {
        Logger.d(logTag, "showNormalHeader")

        val keyword = searchBooksViewModel.searchBooksTextLive.value.orEmpty()
        // Here are the books we found for: "keyword".
        val text = appContext.getString(R.string.str_here_are_the_books_we_found_for, keyword)
        headerState.setValueSafely(
            SearchResultHeaderUiState(
                TextValue.Text(text),
                showLoading = false
            )
        )
    }

    /**
     * Selects the content: while searching, Loading if there are no books yet, else the list;
     * after searching, the list if there are books, Error for Failed or Timeout with no books, and
     * Empty otherwise. For example, Completed with zero books gives Empty.
     */
    private fun updateSearchResultUiState() {
        val sseState = sseStateFlow.value
        val searchBookInfos = totalResult.searchBookInfoList
        val searchBookInfoListEmpty = searchBookInfos.isEmpty()

        val newUiState = if (isSearching(sseState)) {
            // 正在搜索
            if (searchBookInfoListEmpty) {
                // 展示加载中
                loadingState
            } else {
                // 展示列表
                createShowSearchBookItems(searchBookInfos)
            }
        } else {
            // 不是搜索中
            if (searchBookInfoListEmpty) {
                // 空的情况
                val keyword = searchBooksViewModel.searchBooksTextLive.value.orEmpty()
                if (sseState is SseState.Failed || sseState is SseState.Timeout) {
                    // 错误的情况
                    createErrorState(keyword)
                } else {
                    // 展示空
                    createEmptyState(keyword)
                }
            } else {
                // 展示列表
                createShowSearchBookItems(searchBookInfos)
            }
        }

        uiState.value = newUiState
    }

    /**
     * All content rebuilds go through here, so header updates stay immediate and only the list
     * rebuild is debounced.
     */
    private fun updateSearchResultUiStateWithDebouncer() {
        debouncer.debounce(viewModelScope) {
            updateSearchResultUiState()
        }
    }

    /**
     * Does nothing when no search has started yet.
     */
    private fun cancelSearch() {
        Logger.d(logTag, "cancelSearch")
        currentSearchKey?.let {
            searchBooksRepository.cancelTraditionalSearch(it)
        }
    }

    private fun cancelSearchAndClearData() {
        Logger.d(logTag, "cancelSearchAndClearData")
        cancelSearch()
        clearTotalSearchBookResult()
    }

    /**
     * Resets to the shared emptyResult under its lock; search() then replaces it with a copy that
     * carries the source id set.
     */
    private fun clearTotalSearchBookResult() {
        Logger.d(logTag, "clearTotalSearchBookResult")
        synchronized(emptyResult) {
            totalResult = emptyResult
        }
    }

    /**
     * The empty state's action opens the repository's Amazon search URL for the keyword in the
     * in-app browser.
     */
    private fun createEmptyState(keyword: String): SearchResultUiState.Empty {
        return SearchResultUiState.Empty(
            clickOpenAmazonSearchAction = {
                navigate(
                    BrowserActivity.createLaunchRequest(
                        searchBooksRepository.getAmazonSearchUrl(keyword)
                    )
                )
            }
        )
    }

    /**
     * Retry reruns search with the keyword captured when this state was built, not the current
     * text.
     */
    private fun createErrorState(keyword: String): SearchResultUiState.Error {
        return SearchResultUiState.Error(
            clickRetryAction = {
                search(keyword)
            }
        )
    }

    /**
     * Each item gets handleClickSearchBookItem as its click action, so clicks return to this view
     * model.
     */
    private fun createShowSearchBookItems(
        searchBookInfos: List<SearchBookInfo>
    ): SearchResultUiState.ShowSearchBookItems {
        return SearchResultUiState.ShowSearchBookItems(
            list = searchBookInfos.map { searchBookInfo ->
                searchBookInfo.toSearchBookItemUiState(
                    context = appContext,
                    onItemClickAction = ::handleClickSearchBookItem
                )
            }
        )
    }

    /**
     * The keyboard parameter holds the keyword; content is reset to Idle first, so the previous
     * list is not shown while the new search starts.
     */
    fun loadPageData(keyboard: String) {
        Logger.d(logTag, "loadPageData: keyboard=$keyboard")
        hideAllContentViews()
        search(keyboard)
    }

    // endregion

    override fun onCleared() {
        super.onCleared()
        // Removes the forever observer before the final cancel and data reset.
        searchBooksViewModel.searchActionLive.removeObserver(searchActionObserver)
        // 清除数据
        cancelSearchAndClearData()
    }
}
