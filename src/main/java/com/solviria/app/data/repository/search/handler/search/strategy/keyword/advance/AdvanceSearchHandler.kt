/*
 * Fixes the search handler for advanced keyword search on SearchParam.AdvanceParam. It builds
 * AdvanceSearchSession instances and turns down forced session replacement.
 */
package com.solviria.app.data.repository.search.handler.search.strategy.keyword.advance

import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.KeywordBaseSearchHandler
import kotlinx.coroutines.CoroutineScope
import network.RetrofitClient
import kotlin.coroutines.CoroutineContext

class AdvanceSearchHandler(
    applicationScope: CoroutineScope,
    singleThreadDispatcher: CoroutineContext,
    retrofitClient: RetrofitClient
) : KeywordBaseSearchHandler<
        SearchParam.AdvanceParam,
        AdvanceSearchSession>(applicationScope, singleThreadDispatcher, retrofitClient),
    IAdvanceSearchHandler
{

    // Each new session gets the same scope, single-thread dispatcher and Retrofit client as this
    // handler.
    override fun createSession(): AdvanceSearchSession {
        return AdvanceSearchSession(applicationScope, singleThreadDispatcher, retrofitClient)
    }

    /**
     * 判断搜索方式与当前会话搜索方式是否不一致，如果不一致都应强制 终止当前会话 创建新的会话。
     */
    override fun forceCreateSession(): Boolean {
        // This override always returns false, so this handler never asks for a forced new session
        // through this hook.
        return false
    }
}
