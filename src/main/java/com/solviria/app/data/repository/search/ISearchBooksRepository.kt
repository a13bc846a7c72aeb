/*
 * Declares the book search contract that callers use for search history, book source settings, AI
 * example prompts and three search modes. Each search mode is keyed by its own SearchKey subtype
 * and has a matching cancel call. Searches hand their progress to an onStream callback instead of
 * returning a value. Results for a keyword search key can be read back later through the lookup
 * members near the end. Several members are StateFlows, so callers observe the current value while
 * the load and update calls change it.
 */
package com.solviria.app.data.repository.search

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.search.BookSourceInfo
import com.solviria.app.data.model.domain.search.KeywordSearchEvent
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.domain.search.SearchBookResult
import com.solviria.app.data.model.domain.search.SearchRecord
import com.solviria.app.data.model.domain.search.ai.AiSearchEvent
import com.solviria.app.data.model.domain.search.ai.ExamplePrompt
import com.solviria.app.data.model.domain.search.ai.ExamplePromptGroup
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream
import kotlinx.coroutines.flow.StateFlow

interface ISearchBooksRepository {
    fun onRelease()

    val searchRecordListFlow: StateFlow<List<SearchRecord>>
    suspend fun loadSearchRecordList()
    fun addOrUpdateSearchRecordList(text: String)
    fun deleteSearchRecord(text: String)

    /**
     * Holds a Result rather than a bare BookSourceInfo, so observers must handle states other than
     * success.
     */
    val bookSourceInfoFlow: StateFlow<com.solviria.app.core.model.Result<BookSourceInfo>>
    suspend fun loadBookSourceInfo(refresh: Boolean)
    suspend fun refreshBookSourceInfo()
    /**
     * Returns the outcome as a Result instead of throwing, so callers check it for failure.
     */
    suspend fun submitBookSource(bookSourceInfo: BookSourceInfo): com.solviria.app.core.model.Result<Any?>

    val examplePromptGroupListFlow: StateFlow<List<ExamplePromptGroup>>
    /**
     * Overriding functions inherit this default, so a call with no argument always passes true.
     */
    fun loadAiSearchExamplePrompts(checkAndRefreshFromServer: Boolean = true)
    /**
     * Passing the previous pick as lastResult is the only input given for varying the next
     * selection; null is the default.
     */
    fun getRandomExamplePrompts(
        groupCount: Int,
        promptsPerGroup: Int,
        lastResult: List<ExamplePrompt>? = null,
    ): List<ExamplePrompt>

    fun cancelAdvanceSearch(searchKey: SearchKey.AdvanceSearchKey)
    fun cancelAiSearch(searchKey: SearchKey.AISearchKey)
    fun cancelTraditionalSearch(searchKey: SearchKey.TraditionalSearchKey)
    fun cancelAllAdvanceSearch()

    fun traditionalSearch(
        searchKey: SearchKey.TraditionalSearchKey,
        onStream: (SearchStream<out KeywordSearchEvent>) -> Unit
    )
    fun advanceSearch(
        searchKey: SearchKey.AdvanceSearchKey,
        onStream: (SearchStream<out KeywordSearchEvent>) -> Unit
    )
    fun aiSearch(
        searchKey: SearchKey.AISearchKey,
        onStream: (SearchStream<out AiSearchEvent>) -> Unit
    )
    /**
     * Takes no onStream callback, so callers receive no streamed events from a batch and must read
     * results back by key.
     */
    fun batchAdvanceSearch(list: List<SearchKey.AdvanceSearchKey>)

    suspend fun getBookCover(title: String): com.solviria.app.core.model.Result<String?>
    fun getAmazonSearchUrl(keyword: String): String

    /**
     * Nullable because a key may have no result flow; the implementation returns null for every AI
     * search key.
     */
    fun getSearchBookResultFlow(searchKey: SearchKey): StateFlow<SearchBookResult>?
    fun getSearchBookInfoByS3Id(searchKey: SearchKey, s3Id: String): SearchBookInfo?
    val captureCountEachSource: Int
    /**
     * Kept beside captureCountEachSource because both describe the source configuration that
     * keyword searches are run against.
     */
    val totalSourceIdSet: Set<String>
}
