/*
 * Acts as a facade that builds one handler per concern, all at construction time. The handlers
 * share the application scope, a single-thread dispatcher, preferences and the API clients, and
 * each public call is logged and then forwarded. Keyword searches, both traditional and advance,
 * are configured from whatever bookSourceInfoFlow holds at the moment of the call: the set of
 * enabled source ids and the per-source capture count. If the book source load has not yet
 * produced a Success, these searches run with an empty source set and a count of zero. AI searches
 * receive only the key and webUrl. Result lookups dispatch on the SearchKey subtype, and AI keys
 * always get null.
 */
package com.solviria.app.data.repository.search

import android.content.Context
import android.net.Uri
import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.remote.search.SearchBookApiSource
import com.solviria.app.data.model.domain.search.BookSourceInfo
import com.solviria.app.data.model.domain.search.KeywordSearchEvent
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.domain.search.SearchBookResult
import com.solviria.app.data.model.domain.search.ai.AiSearchEvent
import com.solviria.app.data.model.domain.search.ai.ExamplePrompt
import com.solviria.app.data.repository.search.handler.booksource.BookSourceHandler
import com.solviria.app.data.repository.search.handler.booksource.IBookSourceHandler
import com.solviria.app.data.repository.search.handler.prompt.AiSearchPromptHandler
import com.solviria.app.data.repository.search.handler.prompt.IAiSearchPromptHandler
import com.solviria.app.data.repository.search.handler.record.ISearchRecordHandler
import com.solviria.app.data.repository.search.handler.record.SearchRecordHandler
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream
import com.solviria.app.data.repository.search.handler.search.strategy.ai.AISearchHandler
import com.solviria.app.data.repository.search.handler.search.strategy.ai.IAISearchHandler
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.advance.AdvanceSearchHandler
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.advance.IAdvanceSearchHandler
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.traditional.ITraditionalSearchHandler
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.traditional.TraditionalSearchHandler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import preference.PreferenceProvider
import logging.Logger
import network.RetrofitClient

class SearchBooksRepository(
    private val appContext: Context,
    private val applicationScope: CoroutineScope,
    private val singleThreadDispatcher: CoroutineContext,
    private val preferenceProvider: PreferenceProvider,

    // API sources
    private val searchBookApiSource: SearchBookApiSource,
    private val retrofitClient: RetrofitClient,
    private val webUrl: String,
) : ISearchBooksRepository {

    companion object {
        private const val TAG = "SearchBooksRepository"
    }

    /**
     * Only logs; none of the handlers are released or cancelled here.
     */
    override fun onRelease() {
        Logger.d(TAG, "onRelease")
    }

    /*
     * 搜索记录
     */
    private val searchRecordHandler: ISearchRecordHandler = SearchRecordHandler(applicationScope, preferenceProvider)
    /**
     * Must stay below searchRecordHandler, because property initializers run in declaration order
     * and an earlier position would read the handler before it is assigned.
     */
    override val searchRecordListFlow = searchRecordHandler.searchRecordListFlow
    override suspend fun loadSearchRecordList() {
        Logger.d(TAG, "loadSearchRecordList")
        searchRecordHandler.loadSearchRecordList()
    }
    override fun addOrUpdateSearchRecordList(text: String) {
        Logger.d(TAG, "addOrUpdateSearchRecordList: text=$text")
        searchRecordHandler.addOrUpdateSearchRecordList(text)
    }
    override fun deleteSearchRecord(text: String) {
        Logger.d(TAG, "deleteSearchRecord: text=$text")
        searchRecordHandler.deleteSearchRecord(text)
    }

    /*
     * 书源
     */
    private val bookSourceHandler: IBookSourceHandler = BookSourceHandler(preferenceProvider, searchBookApiSource)
    /**
     * Depends on bookSourceHandler being initialized just above, and is the single source read by
     * both captureCountEachSource and totalSourceIdSet.
     */
    override val bookSourceInfoFlow = bookSourceHandler.bookSourceInfoFlow
    override suspend fun loadBookSourceInfo(refresh: Boolean) {
        Logger.d(TAG, "loadBookSourceInfo: refresh=$refresh")
        bookSourceHandler.loadBookSourceInfo(refresh)
    }
    override suspend fun refreshBookSourceInfo() {
        Logger.d(TAG, "refreshBookSourceInfo")
        bookSourceHandler.refreshBookSourceInfo()
    }
    /**
     * Returns the handler's Result unchanged, failures included.
     */
    override suspend fun submitBookSource(bookSourceInfo: BookSourceInfo): Result<Any?> {
        Logger.d(TAG, "submitBookSource: bookSourceInfo=$bookSourceInfo")
        return bookSourceHandler.submitBookSource(bookSourceInfo)
    }

    /*
     * AI搜索提示
     */
    private val aiSearchPromptHandler: IAiSearchPromptHandler = AiSearchPromptHandler(appContext, applicationScope, preferenceProvider, searchBookApiSource)
    override val examplePromptGroupListFlow = aiSearchPromptHandler.examplePromptGroupListFlow
    /**
     * No default is restated here; a call without an argument takes true from the interface
     * declaration.
     */
    override fun loadAiSearchExamplePrompts(checkAndRefreshFromServer: Boolean) {
        Logger.d(TAG, "loadAiSearchExamplePrompts: checkAndRefreshFromServer=$checkAndRefreshFromServer")
        aiSearchPromptHandler.loadAiSearchExamplePrompts(checkAndRefreshFromServer)
    }
    override fun getRandomExamplePrompts(
        groupCount: Int,
        promptsPerGroup: Int,
        lastResult: List<ExamplePrompt>?
    ): List<ExamplePrompt> = aiSearchPromptHandler.getRandomExamplePrompts(groupCount, promptsPerGroup, lastResult)

    /*
     * 传统的关键词搜索（聚合搜索）
     */
    private val traditionalSearchHandler: ITraditionalSearchHandler = TraditionalSearchHandler(applicationScope, singleThreadDispatcher, retrofitClient)

    /*
     * 基于AI的搜索
     */
    private val aiSearchHandler: IAISearchHandler = AISearchHandler(applicationScope, singleThreadDispatcher, retrofitClient)

    /*
     * 高级搜索
     */
    private val advanceSearchHandler: IAdvanceSearchHandler = AdvanceSearchHandler(applicationScope, singleThreadDispatcher, retrofitClient)

    /**
     * Snapshots totalSourceIdSet and captureCountEachSource when the param is built, so later book
     * source changes do not reach a search that is already running.
     */
    override fun traditionalSearch(
        searchKey: SearchKey.TraditionalSearchKey,
        onStream: (SearchStream<out KeywordSearchEvent>) -> Unit
    ) {
        Logger.i(TAG, "traditionalSearch: searchKey=$searchKey")
        traditionalSearchHandler.search(
            SearchParam.TraditionalParam(
                searchKey = searchKey,
                webUrl = webUrl,
                totalSourceIdSet = totalSourceIdSet,
                captureCountEachSource = captureCountEachSource
            ),
            onStream = onStream
        )
    }

    /**
     * The AI param carries no source set and no capture count, so book source settings do not
     * affect this mode.
     */
    override fun aiSearch(
        searchKey: SearchKey.AISearchKey,
        onStream: (SearchStream<out AiSearchEvent>) -> Unit
    ) {
        Logger.i(TAG, "aiSearch: searchKey=$searchKey")
        aiSearchHandler.search(
            SearchParam.AiParam(
                searchKey = searchKey,
                webUrl = webUrl,
            ),
            onStream = onStream
        )
    }

    override fun advanceSearch(
        searchKey: SearchKey.AdvanceSearchKey,
        onStream: (SearchStream<out KeywordSearchEvent>) -> Unit
    ) {
        Logger.i(TAG, "advanceSearch: searchKey=$searchKey")
        advanceSearchHandler.search(
            param = createSearchParamAdvanceParam(searchKey),
            onStream = onStream
        )
    }

    /**
     * Shared by advanceSearch and batchAdvanceSearch so both build identical params. Each call
     * reads the source getters again and fills a map keyed "title" and "author" from the key.
     */
    private fun createSearchParamAdvanceParam(searchKey: SearchKey.AdvanceSearchKey): SearchParam.AdvanceParam {
        return SearchParam.AdvanceParam(
            searchKey = searchKey,
            webUrl = webUrl,
            totalSourceIdSet = totalSourceIdSet,
            captureCountEachSource = captureCountEachSource,
            map = mapOf(
                "title" to searchKey.title,
                "author" to searchKey.author
            )
        )
    }

    /**
     * An empty list returns early with a warning, so batchSearch is never called with no keys.
     */
    override fun batchAdvanceSearch(list: List<SearchKey.AdvanceSearchKey>) {
        Logger.i(TAG, "batchAdvanceSearch: list=$list")
        if (list.isEmpty()) {
            Logger.w(TAG, "batchAdvanceSearch: list is empty")
            return
        }

        // Each key is mapped to its own param in list order, and each param reads the current book
        // source state as it is built.
        advanceSearchHandler.batchSearch(
            list.map { searchKey ->
                createSearchParamAdvanceParam(searchKey)
            }
        )
    }

    override fun cancelTraditionalSearch(searchKey: SearchKey.TraditionalSearchKey) {
        Logger.i(TAG, "cancelSearchBookList")
        traditionalSearchHandler.cancelSearch(searchKey)
    }

    override fun cancelAiSearch(searchKey: SearchKey.AISearchKey) {
        Logger.i(TAG, "cancelAiSearch: searchKey=$searchKey")
        aiSearchHandler.cancelSearch(searchKey)
    }

    override fun cancelAdvanceSearch(searchKey: SearchKey.AdvanceSearchKey) {
        Logger.i(TAG, "cancelAdvanceSearch: searchKey=$searchKey")
        advanceSearchHandler.cancelSearch(searchKey)
    }

    override fun cancelAllAdvanceSearch() {
        Logger.i(TAG, "cancelAllAdvanceSearch")
        advanceSearchHandler.cancelAllSearch()
    }

    /**
     * Goes straight to the API source with no logging or caching, and any failure arrives inside
     * the returned Result.
     */
    override suspend fun getBookCover(title: String): Result<String?> {
        return searchBookApiSource.getBookCover(title)
    }

    override fun getAmazonSearchUrl(keyword: String): String {
        // Percent-encodes the keyword so spaces or ampersands cannot break the query; for example,
        // "war & peace" becomes "war%20%26%20peace".
        val encode = Uri.encode(keyword)
        return "https://www.amazon.com/s?k=$encode&i=digital-text"
    }

    /**
     * Used as an expression without an else branch, so adding a new SearchKey subtype forces this
     * when to be extended. AI searches keep no aggregated result flow here.
     */
    override fun getSearchBookResultFlow(searchKey: SearchKey): StateFlow<SearchBookResult>? {
        return when (searchKey) {
            is SearchKey.TraditionalSearchKey -> {
                traditionalSearchHandler.getTotalSearchBookResultFlow(searchKey)
            }

            is SearchKey.AISearchKey -> {
                null
            }

            is SearchKey.AdvanceSearchKey -> {
                advanceSearchHandler.getTotalSearchBookResultFlow(searchKey)
            }
        }
    }

    /**
     * Follows the same subtype dispatch as getSearchBookResultFlow, and AI keys never resolve to a
     * book. The traditional and advance handlers are searched only under their own keys.
     */
    override fun getSearchBookInfoByS3Id(searchKey: SearchKey, s3Id: String): SearchBookInfo? {
        return when (searchKey) {
            is SearchKey.TraditionalSearchKey -> {
                traditionalSearchHandler.getSearchBookInfoByS3Id(searchKey, s3Id)
            }

            is SearchKey.AISearchKey -> {
                null
            }

            is SearchKey.AdvanceSearchKey -> {
                advanceSearchHandler.getSearchBookInfoByS3Id(searchKey, s3Id)
            }
        }
    }

    /**
     * Recomputed on every read; any non-Success state, such as loading or error, yields 0.
     */
    override val captureCountEachSource: Int
        get() {
            return when (val it = bookSourceInfoFlow.value) {
                is Result.Success -> it.data.captureCountEachSource
                else -> 0
            }
        }

    override val totalSourceIdSet: Set<String>
        get() {
            // Keeps only enabled sources and collapses duplicate ids. For example, sources
            // a(enabled), b(disabled) and a(enabled) give {"a"}, and any non-Success state gives
            // an empty set.
            return when (val it = bookSourceInfoFlow.value) {
                is Result.Success -> it.data.bookSourceList.filter { it.enable }.map { it.id }.toSet()
                else -> setOf()
            }
        }

}
