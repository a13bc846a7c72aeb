/*
 * Starts an AI search by cancelling any stream under the same key, storing a new reader for the
 * key, and reading the server-sent events on the IO dispatcher within the application scope. Each
 * JSON event is decoded into an AiSearchEvent, and onStream gets a state change before each event.
 * The readers map decides ownership: once a reader is no longer the map's entry for its key, it
 * stops reading and reports nothing more. A newer search or cancelSearch therefore silences the
 * old one.
 */
package com.solviria.app.data.repository.search.handler.search.strategy.ai

import com.solviria.app.core.extensions.toQueryString
import com.solviria.app.core.network.sse.SseState
import com.solviria.app.data.model.domain.search.ai.AiQueryExtraData
import com.solviria.app.data.model.domain.search.ai.AiQueryResultData
import com.solviria.app.data.model.domain.search.ai.AiSearchEvent
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream
import com.solviria.app.data.repository.search.handler.search.strategy.SseEventReader
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.RetrofitClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Puts a question to the AI search and streams its answer. Events, by their "event" field:
 * keyword, process, overall, result, extra, invalid, error and end.
 */
class AISearchHandler(
    private val applicationScope: CoroutineScope,
    private val singleThreadDispatcher: CoroutineContext,
    private val retrofitClient: RetrofitClient,
) : IAISearchHandler {
    /**
     * Entries are compared by identity (===) against the running reader to tell whether it is
     * still current.
     */
    private val readers = ConcurrentHashMap<SearchKey.AISearchKey, SseEventReader>()

    override fun search(param: SearchParam.AiParam, onStream: (SearchStream<out AiSearchEvent>) -> Unit) {
        // Cancelling first keeps at most one live reader per key.
        cancelSearch(param.searchKey)
        // Stored before the coroutine starts, so a cancel that arrives before reading begins still
        // finds and removes it.
        val reader = SseEventReader(retrofitClient.okHttpClient).also { readers[param.searchKey] = it }
        val request = Request.Builder()
            .url("${param.queryUrl}/api/stores/books/aisearch?${mapOf("query" to param.searchKey.keyword).toQueryString(true)}")
            .get()
            .build()
        // IO dispatcher, because the reader blocks on the network until the stream ends.
        applicationScope.launch(Dispatchers.IO) {
            onStream(SearchStream.State(SseState.Connecting))
            var done = false
            try {
                // Returning false from this lambda stops the read loop.
                reader.read(request) { json ->
                    if (readers[param.searchKey] !== reader) return@read false
                    val event = json.toAiSearchEvent()
                    // Once End arrives, done stays true for the rest of the read.
                    if (event == AiSearchEvent.End) done = true
                    // Ordinary events are preceded by Receiving, and End by Done, so a listener
                    // sees Done just before the End event.
                    onStream(SearchStream.State(if (done) SseState.Done else SseState.Receiving))
                    onStream(SearchStream.Event(event))
                    // Returns false after End, which ends the read.
                    !done
                }
                // The stream closed without an End event; only a reader that is still current
                // reports Closed.
                if (!done && readers[param.searchKey] === reader) onStream(SearchStream.State(SseState.Closed))
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown rather than reported as a failure.
                throw e
            } catch (e: Exception) {
                // A reader that was cancelled or replaced stays silent, even about the exception
                // its cancelled call throws.
                if (readers[param.searchKey] === reader) onStream(SearchStream.State(SseState.Failed(e)))
            } finally {
                // The two-argument remove deletes the entry only while it still maps to this
                // reader, so it never evicts a newer search under the same key.
                readers.remove(param.searchKey, reader)
            }
        }
    }

    override fun cancelSearch(searchKey: SearchKey.AISearchKey) {
        // Removing the entry first makes the running read's identity check fail, so it stops at
        // the next event.
        readers.remove(searchKey)?.cancel()
    }

    /**
     * Missing string fields come back as empty strings from optString. An unrecognised event name
     * becomes Unknown, carrying the raw JSON.
     */
    private fun JSONObject.toAiSearchEvent(): AiSearchEvent = when (optString("event")) {
        "keyword" -> AiSearchEvent.KeywordQuery(optString("keyword"))
        "process" -> AiSearchEvent.AiQueryProcess(optString("chunk"))
        "overall" -> AiSearchEvent.AiQueryOverall(optString("text"))
        "result" -> AiSearchEvent.AiQueryResult(optJSONArray("results").objects().map {
            // Each element of "results" gives one result with its bookId, title and author.
            AiQueryResultData(it.optString("bookId"), it.optString("title"), it.optString("author"))
        })
        "extra" -> AiSearchEvent.AiQueryExtra(AiQueryExtraData(optJSONArray("suggestions")?.let { a -> List(a.length()) { a.getString(it) } }))
        "invalid" -> AiSearchEvent.InvalidQuery(optString("message"))
        "error" -> AiSearchEvent.Error(optString("message"))
        "end" -> AiSearchEvent.End
        else -> AiSearchEvent.Unknown(toString())
    }

    /**
     * A missing array gives an empty list. A non-object element throws out of read, and the search
     * reports Failed.
     */
    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }
}
