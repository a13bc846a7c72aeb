/*
 * Keeps one KeywordSearchSession per search key in a concurrent map. search either joins the
 * session kept for a key or cancels it and starts a new one, depending on forceCreateSession.
 * Lookups read the session's accumulated result flow, so results are available while its session
 * stays in the map. Cancelling removes the session, and lookups then return null.
 */
package com.solviria.app.data.repository.search.handler.search.strategy.keyword

import com.solviria.app.data.model.domain.search.KeywordSearchEvent
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.domain.search.SearchBookResult
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import network.RetrofitClient

/** Runs keyword searches, one session per search key, and keeps their results for lookups. */
abstract class KeywordBaseSearchHandler<P : SearchParam, S : KeywordSearchSession<P>>(
    protected val applicationScope: CoroutineScope,
    protected val singleThreadDispatcher: CoroutineContext,
    protected val retrofitClient: RetrofitClient,
) {
    private val sessions = ConcurrentHashMap<SearchKey, S>()

    /**
     * Should return a new session on each call: the one kept under the key is cancelled just
     * before the new one is stored.
     */
    abstract fun createSession(): S

    /** Whether a new search of a key already searched starts over (true) or joins the session kept. */
    open fun forceCreateSession(): Boolean = true

    fun search(param: P, onStream: (SearchStream<out KeywordSearchEvent>) -> Unit) {
        val key = param.searchKey
        val kept = sessions[key]
        // A kept session is joined only when the subclass turns off forced creation.
        val session = if (kept != null && !forceCreateSession()) {
            kept
        } else {
            // The replaced session is cancelled, so its listeners hear nothing more.
            kept?.cancel()
            createSession().also { sessions[key] = it }
        }
        // On a joined session, start adds the listener and replays the current state and books.
        session.start(param, onStream)
    }

    /**
     * Each session runs with a listener that does nothing, gathering results for later lookups.
     */
    fun batchSearch(params: List<P>) = params.forEach { search(it) {} }

    fun cancelSearch(searchKey: SearchKey) {
        sessions.remove(searchKey)?.cancel()
    }

    /**
     * The keys are copied first because cancelSearch removes entries while iterating.
     */
    fun cancelAllSearch() = sessions.keys.toList().forEach(::cancelSearch)

    /**
     * Null when no session is kept for the key.
     */
    fun getTotalSearchBookResultFlow(searchKey: SearchKey): StateFlow<SearchBookResult>? =
        sessions[searchKey]?.totalSearchBookResultFlow

    /**
     * Linear scan for the first book with a matching s3Id.
     */
    fun getSearchBookInfoByS3Id(searchKey: SearchKey, s3Id: String): SearchBookInfo? =
        sessions[searchKey]?.totalSearchBookResultFlow?.value?.searchBookInfoList?.firstOrNull { it.s3Id == s3Id }
}
