/*
 * Declares an advance search: each run and its results are addressed by a SearchKey, which
 * cancelling, the total result flow and the lookup of one book by S3 id all take; both lookups can
 * return null.
 */
package com.solviria.app.data.repository.search.handler.search.strategy.keyword.advance

import com.solviria.app.data.model.domain.search.KeywordSearchEvent
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.domain.search.SearchBookResult
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream
import kotlinx.coroutines.flow.StateFlow

/** Search for one book by title and author; several can run as a batch. */
interface IAdvanceSearchHandler {
    fun search(param: SearchParam.AdvanceParam, onStream: (SearchStream<out KeywordSearchEvent>) -> Unit)
    /**
     * Takes no onStream callback, unlike search.
     */
    fun batchSearch(params: List<SearchParam.AdvanceParam>)
    fun cancelSearch(searchKey: SearchKey)
    fun cancelAllSearch()
    fun getTotalSearchBookResultFlow(searchKey: SearchKey): StateFlow<SearchBookResult>?
    fun getSearchBookInfoByS3Id(searchKey: SearchKey, s3Id: String): SearchBookInfo?
}
