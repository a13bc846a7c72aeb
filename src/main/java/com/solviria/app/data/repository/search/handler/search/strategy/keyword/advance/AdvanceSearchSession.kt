/*
 * Builds the HTTP GET for an advanced store search. It takes the query URL, source ids, the
 * per-source count and free-form options from SearchParam.AdvanceParam and turns them into one
 * query string.
 */
package com.solviria.app.data.repository.search.handler.search.strategy.keyword.advance

import com.solviria.app.core.extensions.toQueryString
import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.KeywordSearchSession
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import network.RetrofitClient
import kotlin.coroutines.CoroutineContext

class AdvanceSearchSession(
    applicationScope: CoroutineScope,
    singleThreadDispatcher: CoroutineContext,
    retrofitClient: RetrofitClient
) : KeywordSearchSession<
        SearchParam.AdvanceParam>(applicationScope, singleThreadDispatcher, retrofitClient)
{

    override fun buildRequest(params: SearchParam.AdvanceParam) : Request{
        val uri = params.queryUrl
        val totalSourceIdSet = params.totalSourceIdSet
        val captureCountEachSource = params.captureCountEachSource
        // The source ids are joined into one comma-separated value, so a set of 3 and 7 gives
        // "3,7". An empty set gives an empty string.
        val storesString = totalSourceIdSet.joinToString(",")

        // Options are added last, so with Kotlin's map plus an option key named "size" or "stores"
        // replaces the fixed value.
        val queryParams = mapOf(
            "size" to captureCountEachSource,
            "stores" to storesString
        ) + params.options

        val queryString = queryParams.toQueryString(true)

        // The search terms come only from the options, because no "query" key is set here.
        return Request.Builder()
            .url("$uri/api/stores/books/advancedsearch?$queryString")
            .get()
            .build()
    }
}
