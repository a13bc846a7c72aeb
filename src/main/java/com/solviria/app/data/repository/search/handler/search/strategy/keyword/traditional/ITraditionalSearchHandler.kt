/*
 * Declares a traditional keyword search: search streams its events to onStream, and the run's key
 * then serves cancelSearch, the total result flow and the lookup of one book by S3 id, either
 * lookup possibly null.
 */
package com.solviria.app.data.repository.search.handler.search.strategy.keyword.traditional

import com.solviria.app.data.model.domain.search.KeywordSearchEvent
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.domain.search.SearchBookResult
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream
import kotlinx.coroutines.flow.StateFlow

/** Keyword search over all enabled sources. */
interface ITraditionalSearchHandler {
    fun search(param: SearchParam.TraditionalParam, onStream: (SearchStream<out KeywordSearchEvent>) -> Unit)
    /**
     * Unlike the advance handler, this one has no cancel-all; each run stops by its own key.
     */
    fun cancelSearch(searchKey: SearchKey)
    fun getTotalSearchBookResultFlow(searchKey: SearchKey): StateFlow<SearchBookResult>?
    fun getSearchBookInfoByS3Id(searchKey: SearchKey, s3Id: String): SearchBookInfo?
}
