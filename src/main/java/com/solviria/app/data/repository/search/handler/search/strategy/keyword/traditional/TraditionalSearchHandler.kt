/*
 * Fixes the search handler for plain keyword search on SearchParam.TraditionalParam. It creates a
 * TraditionalSearchSession for each session the base handler asks for.
 */
package com.solviria.app.data.repository.search.handler.search.strategy.keyword.traditional

import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.KeywordBaseSearchHandler
import kotlinx.coroutines.CoroutineScope
import network.RetrofitClient
import kotlin.coroutines.CoroutineContext

class TraditionalSearchHandler(
    applicationScope: CoroutineScope,
    singleThreadDispatcher: CoroutineContext,
    retrofitClient: RetrofitClient
) : KeywordBaseSearchHandler<
        SearchParam.TraditionalParam,
        TraditionalSearchSession>(applicationScope, singleThreadDispatcher, retrofitClient),
    ITraditionalSearchHandler
{

    // Each new session gets the scope, dispatcher and Retrofit client that this handler got at
    // construction.
    override fun createSession(): TraditionalSearchSession {
        return TraditionalSearchSession(applicationScope, singleThreadDispatcher, retrofitClient)
    }
}
