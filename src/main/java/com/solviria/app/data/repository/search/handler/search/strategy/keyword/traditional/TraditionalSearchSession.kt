/*
 * Builds the HTTP GET for a plain keyword search across stores. The keyword, per-source count and
 * comma-joined source ids are written as query parameters on the books endpoint.
 */
package com.solviria.app.data.repository.search.handler.search.strategy.keyword.traditional

import com.solviria.app.core.extensions.toQueryString
import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.KeywordSearchSession
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import network.RetrofitClient
import kotlin.coroutines.CoroutineContext

class TraditionalSearchSession(
    applicationScope: CoroutineScope,
    singleThreadDispatcher: CoroutineContext,
    retrofitClient: RetrofitClient
) : KeywordSearchSession<
        SearchParam.TraditionalParam>(applicationScope, singleThreadDispatcher, retrofitClient)
{

    /**
     * The keyword comes from the nested searchKey and is sent as "query". No extra options are
     * merged in, unlike the advanced session.
     */
    override fun buildRequest(params: SearchParam.TraditionalParam): Request {
        val uri = params.queryUrl
        val query = params.searchKey.keyword
        val totalSourceIdSet = params.totalSourceIdSet
        val captureCountEachSource = params.captureCountEachSource
        // Ids are joined with commas, so ids 2, 5 and 9 become "2,5,9" under "stores".
        val storesString = totalSourceIdSet.joinToString(",")
        val queryParams = mapOf(
            "query" to query,
            "size" to captureCountEachSource,
            "stores" to storesString
        )
        // The query string is appended to the base query URL with the books path, and the request
        // is a GET with no body.
        return Request.Builder()
            .url("$uri/api/stores/books?${queryParams.toQueryString(true)}")
            .get()
            .build()
    }

}
