/*
 * Runs a streamed search for one book and moves the page to a single destination at the first
 * decisive moment. initWithParams stores the params, builds the search key, shows the loading
 * fragment and starts advanceSearch. The repository then calls back with book events, which
 * replace the stored result, and state events, which replace the stream state. Both kinds of
 * callback go to handleSearchResultAndState, which matches the requested title and author against
 * the list. It then opens a book detail page, the not-matched list or a browser search, or it
 * finishes on failure. The resultHandled flag lets that decision happen at most once.
 */
package com.solviria.app.page.search.advance

import analytics.ThirdPartyImportAnalytics
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.network.sse.SseState
import com.solviria.app.core.network.sse.isFailed
import com.solviria.app.core.network.sse.isSucceeded
import com.solviria.app.data.model.domain.search.KeywordSearchEvent
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.domain.search.SearchBookResult
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream
import com.solviria.app.page.book.detail.openlibrary.BookDetailFragment
import com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailFragment
import com.solviria.app.page.browser.BrowserActivity
import com.solviria.app.page.search.advance.fragment.loading.AdvanceLoadingFragment
import com.solviria.app.page.search.advance.fragment.notmatch.NotMatchBookListFragment
import com.solviria.data.model.book.BookSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import logging.Logger
import matching.MatchResult
import navigation.SearchState
import eventbus.EventBus
import transition.TransitionProvider

class AdvanceSearchViewModel(
    private val searchBooksRepository: ISearchBooksRepository,
) : BaseViewModel() {
    private var params: AdvanceSearchActivity.Params? = null;
    private var searchJob: Job? = null;
    private val searchState = MutableStateFlow<SseState>(SseState.Idle)

    private val searchResult = MutableStateFlow(SearchBookResult())
    private val searchResultFlow: StateFlow<SearchBookResult> = searchResult.asStateFlow()

    /**
     * Replaced in initWithParams with the book's id, title and author, and passed unchanged to
     * whichever book detail page opens.
     */
    var searchKey = SearchKey.AdvanceSearchKey()
        private set
    /**
     * Each branch that navigates or finishes sets it to true; once it is set, every later stream
     * callback returns early without acting.
     */
    private var resultHandled: Boolean = false // 控制是否处理过结果
    /**
     * Reset each time advanceSearch starts; recordSearchDuration measures elapsed milliseconds
     * from this value.
     */
    private var searchStartTime: Long = 0L;

    private fun advanceSearch() {
        Logger.d(logTag, "advanceSearch")

        // Cancels any earlier search coroutine before a new one is launched and the start time is
        // reset.
        searchJob?.cancel()
        searchStartTime = System.currentTimeMillis()
        searchJob = viewModelScope.launch {
            val title = params?.title ?: "";
            val author = params?.author ?: "";

            // Each callback is handled in its own coroutine on viewModelScope; book events update
            // the stored result and state events update searchState, and both then re-run the
            // decision.
            searchBooksRepository.advanceSearch(searchKey) { event ->
                viewModelScope.launch {
                    Logger.d(logTag, "search: collect stream=$event")
                    when (event) {
                        is SearchStream.Event -> {
                            handleKeywordEvent(event.event)
                        }

                        is SearchStream.State -> {
                            searchState.value = event.state
                            handleSearchResultAndState()
                        }
                    }
                }
            }
        }
    }


    /**
     * Reports the matched book's store name with the time since the search started, for example
     * 1850 if the match is decided 1.85 seconds after advanceSearch; only the two matched branches
     * call it.
     */
    private fun recordSearchDuration(book: SearchBookInfo) {
        EventBus
            .get(ThirdPartyImportAnalytics::class.java)
            .record(book.storeName, System.currentTimeMillis() - searchStartTime)
    }

    /**
     * Find whether have matched book
     */
    private fun findMatchedBook(list: List<SearchBookInfo>): MatchResult {
        // Compares against the requested title and author, using empty strings when params have
        // not been set.
        val title = params?.title ?: ""
        val author = params?.author ?: ""
        if (list.isNotEmpty()) {
            var bestMatch: SearchBookInfo? = null

            // 先进行精确匹配
            bestMatch = list.firstOrNull {
                // An exact match needs both the title and the author to be equal; the first such
                // book in list order wins.
                it.title == title && it.author == author
            }

            // 如果精确匹配不到，进行包含匹配
            if (bestMatch == null) {
                // Otherwise each result's title and author must contain the requested ones,
                // case-sensitively, so with title "Dune" and author "Frank Herbert" a result "Dune
                // Messiah" by "Frank Herbert" fails the exact check but matches here.
                bestMatch = list.firstOrNull {
                    it.title.contains(title) && it.author.contains(author)
                }
            }

            return if (bestMatch != null) MatchResult.Matched(bestMatch) else MatchResult.NotMatched
        }
        // An empty list gives NoBooks, which the caller handles differently from a non-empty list
        // with no match.
        return MatchResult.NoBooks
    }

    private fun handleKeywordEvent(event: KeywordSearchEvent) {
        // Book events replace the stored result outright with the one they carry and then re-run
        // the decision; End and Unknown change nothing.
        when (event) {
            is KeywordSearchEvent.Book -> {
                // 当收到新的 Book 事件时，更新结果并处理
                this.searchResult.value = event.totalBookResult
                this.handleSearchResultAndState()
            }

            KeywordSearchEvent.End -> {
                //Nothing to do
            }

            is KeywordSearchEvent.Unknown -> {
                //Nothing to do
            }
        }
    }

    /**
     * Handle search result and state
     */
    private fun handleSearchResultAndState() {
        if (this.resultHandled) {
            Logger.d(logTag, "handleSearchResultAndState: search result already handled")
            return;
        }
        val currentState = this.searchState.value
        val searchResult = this.searchResult.value.searchBookInfoList

        // A failed stream shows the interruption toast and closes the page, whatever books arrived
        // before the failure.
        if (currentState.isFailed()) {
            Logger.d(
                logTag,
                "handleSearchResultAndState: search failed: currentState=${currentState}"
            )
            showToast(com.readify.app.cn.R.string.str_search_interrupted)
            finish()
            this.resultHandled = true
        } else if (currentState.isSucceeded()) {
            // After success only a match acts; with no books or no match nothing happens and the
            // flag stays unset, so later callbacks could still decide.
            val matchResult = findMatchedBook(searchResult)
            when (matchResult) {
                is MatchResult.Matched -> {
                    this.navigateToBookDetail(matchResult.bookInfo)
                    this.resultHandled = true
                    this.recordSearchDuration(matchResult.bookInfo)
                }

                MatchResult.NoBooks,
                MatchResult.NotMatched -> {
                    // nothing to do
                }
            }
        } else {
            // 流式输出过程中，先检查是否有匹配的书籍
            val matchResult = findMatchedBook(searchResult)
            when (matchResult) {
                is MatchResult.Matched -> {
                    this.navigateToBookDetail(matchResult.bookInfo)
                    this.resultHandled = true
                    this.recordSearchDuration(matchResult.bookInfo)
                }

                MatchResult.NoBooks -> {
                    // 搜索结果为空，跳转到 Amazon 书籍页面
                    this.navigateToAmazonBookPageAndFinish()
                    this.resultHandled = true
                }

                MatchResult.NotMatched -> {
                    // 有书籍但是没有匹配的书籍，跳转到未匹配书籍列表页
                    this.navigateToNotMatchBookList()
                    this.resultHandled = true
                }
            }
        }
    }

    /**
     * Navigate to not match book list fragment.
     */
    private fun navigateToNotMatchBookList() {
        Logger.d(logTag, "navigateNotMatchBookListPage")
        navigateState(SearchState.FragmentState(NotMatchBookListFragment.newInstance()))
    }

    /**
     * Navigate to Amazon book page and finish current page.
     */
    private fun navigateToAmazonBookPageAndFinish() {
        Logger.d(
            logTag,
            "navigateToAmazonBookPageAndFinishCurrentPage"
        )
        // The browser opens the repository's Amazon search URL for the requested title, and this
        // page finishes afterwards.
        navigate(
            BrowserActivity.createLaunchRequest(
                searchBooksRepository.getAmazonSearchUrl(
                    params?.title ?: ""
                )
            )
        )
        this.finish()
    }

    /**
     * Navigate to book detail page.
     */
    private fun navigateToBookDetail(matchedBook: SearchBookInfo) {
        Logger.d(logTag, "navigateToBookDetail")
        // Open Library results go to BookDetailFragment with their s3Id; all others go to the
        // third-party detail page, with their store as the book source.
        if (matchedBook.isOpenLibraryBook) {
            this.navigateToOpenLibraryBookDetail(matchedBook)
        } else {
            this.navigateToThirdPartyBookDetail(matchedBook)
        }
    }

    /**
     * Navigate to loading state
     */
    private fun navigateToLoading() {
        Logger.d(logTag, "navigateToLoading")
        this.navigateState(SearchState.FragmentState(AdvanceLoadingFragment.newInstance()))
    }

    private fun navigateToOpenLibraryBookDetail(matchedBook: SearchBookInfo) {
        Logger.d(logTag, "navigateToOpenLibraryBookDetail")
        // Both detail routes set isClearStack and use the default transition.
        this.navigateState(
            SearchState.FragmentState(
                BookDetailFragment.createLaunchRequest(
                    BookDetailFragment.Params(
                        bookId = matchedBook.nativeUUID,
                        key = this.searchKey,
                        s3Id = matchedBook.s3Id ?: "",
                        storeId = matchedBook.storeId,
                        isClearStack = true
                    )
                ),
                options = TransitionProvider.Default.get()
            )
        )
    }

    private fun navigateToThirdPartyBookDetail(matchedBook: SearchBookInfo) {
        Logger.d(logTag, "navigateToThirdPartyBookDetail")
        this.navigateState(
            SearchState.FragmentState(
                ThirdPartyBookDetailFragment.createLaunchRequest(
                    ThirdPartyBookDetailFragment.Params(
                        bookId = matchedBook.nativeUUID,
                        key = this.searchKey,
                        thirdPartyBookDetailUrl = matchedBook.thirdPartyBookDetailUrl ?: "",
                        title = matchedBook.title,
                        author = matchedBook.author,
                        cover = matchedBook.cover,
                        source = BookSource.ThirdPartySource(
                            sourceId = matchedBook.storeId,
                            sourceName = matchedBook.storeName
                        ),
                        isClearStack = true
                    )
                ),
                options = TransitionProvider.Default.get()
            )
        )
    }

    /**
     * Sends CancelState on every call and always reports back interception as enabled.
     */
    override fun isBackInterceptEnabled(): Boolean {
        this.navigateState(SearchState.CancelState)
        return true;
    }

    fun initWithParams(params: AdvanceSearchActivity.Params) {
        Logger.d(logTag, "loadPageData: params=$params")

        this.params = params
        this.searchKey = SearchKey.AdvanceSearchKey(
            aiBookUuid = params.aiSearchBookNativeUUID,
            title = params.title,
            author = params.author
        )

        // The loading fragment is requested before the search starts, so any destination chosen by
        // a later callback replaces it.
        this.navigateToLoading()
        this.advanceSearch()

    }

    override fun onCleared() {
        super.onCleared()
        Logger.d(logTag, "onCleared")
    }
}
