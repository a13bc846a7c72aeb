/*
 * The first start registers a listener and launches a blocking SSE read on the IO dispatcher.
 * Later start calls only add listeners and replay the current state and books. Each event updates
 * the accumulated result and the state, and every change goes to a snapshot of the listeners taken
 * under the session's lock. The job is set once and never cleared, so a session runs a single
 * stream. cancel marks the session Stopped, drops its listeners and cancels both the HTTP call and
 * the coroutine.
 */
package com.solviria.app.data.repository.search.handler.search.strategy.keyword

import com.solviria.app.core.network.sse.SseState
import com.solviria.app.core.network.sse.isSearching
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.search.KeywordSearchEvent
import com.solviria.app.data.model.domain.search.SearchBookResult
import com.solviria.app.data.model.dto.response.SearchBookInfoDTO
import com.solviria.app.data.model.mapper.toSearchBookInfo
import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream
import com.solviria.app.data.repository.search.handler.search.strategy.SseEventReader
import com.squareup.moshi.Types
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import logging.Logger
import network.RetrofitClient
import okhttp3.Request
import org.json.JSONObject

/**
 * One keyword search over the store's sources. The server streams one "book" event per source
 * that answers (`{"event":"book","storeId":..,"books":[..]}`) and an "end" event; the books so far
 * gather in [totalSearchBookResultFlow].
 */
abstract class KeywordSearchSession<P : SearchParam>(
    protected val applicationScope: CoroutineScope,
    protected val singleThreadDispatcher: CoroutineContext,
    protected val retrofitClient: RetrofitClient,
) {
    /**
     * Called from the background coroutine when the first start launches the read.
     */
    abstract fun buildRequest(params: P): Request

    private val booksAdapter = MoshiProvider.moshi().adapter<List<SearchBookInfoDTO>>(
        Types.newParameterizedType(List::class.java, SearchBookInfoDTO::class.java)
    )
    /**
     * One reader per session, so cancel stops only this session's call.
     */
    private val reader = SseEventReader(retrofitClient.okHttpClient)
    private val _result = MutableStateFlow(SearchBookResult())
    val totalSearchBookResultFlow: StateFlow<SearchBookResult> = _result.asStateFlow()

    /**
     * Volatile because it is written on the IO thread and read in start and the error path.
     */
    @Volatile
    var state: SseState = SseState.Idle
        private set
    /**
     * Non-null once the first start has run; it is never reset, so later starts only replay.
     */
    private var job: Job? = null
    /**
     * Guarded by this object's lock; notify iterates a copy.
     */
    private val listeners = mutableListOf<(SearchStream<out KeywordSearchEvent>) -> Unit>()

    /** Adds a listener; the first call starts the search. */
    @Synchronized
    fun start(params: P, onStream: (SearchStream<out KeywordSearchEvent>) -> Unit) {
        // Added before the job check, so a joining listener also gets every later notification.
        listeners.add(onStream)
        if (job != null) {
            // A joining listener hears them in the stream's order: an open stream's state before
            // its books, an ended stream's books before the state it ended in.
            val books = SearchStream.Event(KeywordSearchEvent.Book(_result.value))
            // A listener joining while Connecting hears Connecting and then a Book holding an
            // empty list.
            if (!state.isSearching()) onStream(books)
            onStream(SearchStream.State(state))
            if (state.isSearching()) onStream(books)
            return
        }
        // Only traditional and advance params carry source ids; any other param starts with an
        // empty set.
        val sourceIds = when (params) {
            is SearchParam.TraditionalParam -> params.totalSourceIdSet
            is SearchParam.AdvanceParam -> params.totalSourceIdSet
            else -> emptySet()
        }
        // The result starts with all source ids and no loaded ones; each book event adds its
        // storeId to the loaded set.
        _result.value = SearchBookResult(totalSourceIdSet = sourceIds)
        job = applicationScope.launch(Dispatchers.IO) {
            setState(SseState.Connecting)
            try {
                // Blocks until the stream ends, the call is cancelled, or onEvent returns false.
                reader.read(buildRequest(params)) { json -> onEvent(params, json) }
                // Only the "end" event sets Completed; a stream that stops without it ends as
                // Closed.
                if (state !is SseState.Completed) setState(SseState.Closed)
            } catch (e: CancellationException) {
                // Coroutine cancellation propagates instead of being reported as a failure.
                throw e
            } catch (e: Exception) {
                // cancel sets Stopped before cancelling the call, so the exception thrown by the
                // cancelled read is dropped here. The check compares the class alone, so any
                // Stopped reason matches.
                if (state::class == SseState.Stopped::class) return@launch
                Logger.e("KeywordSearchSession", "search failed: ${e.message}")
                setState(SseState.Failed(e))
            }
        }
    }

    /** Stops the stream; listeners hear nothing more. */
    @Synchronized
    fun cancel() {
        // Set first, so the read failure that follows is recognised as a stop.
        state = SseState.Stopped("cancelled")
        // Cleared under the same lock notify uses to copy, so no listener hears anything after
        // this returns.
        listeners.clear()
        reader.cancel()
        job?.cancel()
    }

    /**
     * Returns whether the reader should keep reading.
     */
    private fun onEvent(params: P, json: JSONObject): Boolean {
        when (json.optString("event")) {
            "book" -> {
                // A missing "books" array parses as an empty list, and each book is tagged with
                // the session's search key.
                val books = booksAdapter.fromJson(json.optJSONArray("books")?.toString() ?: "[]").orEmpty()
                    .map { it.toSearchBookInfo(params.searchKey) }
                val old = _result.value
                // For example, a book event from store A with 3 books and one from store B with 2
                // give 5 books and loaded {A, B}. A second event from A adds books but leaves the
                // set unchanged.
                _result.value = old.copy(
                    searchBookInfoList = old.searchBookInfoList + books,
                    loadedSourceIdSet = old.loadedSourceIdSet + json.optString("storeId"),
                )
                // Streaming is announced once, on the first book event, not on every event.
                if (state != SseState.Streaming) setState(SseState.Streaming)
                // Listeners get the whole accumulated result, not just this event's books.
                notify(SearchStream.Event(KeywordSearchEvent.Book(_result.value)))
            }
            "end" -> {
                // The End event goes out before the Completed state.
                notify(SearchStream.Event(KeywordSearchEvent.End))
                setState(SseState.Completed)
                // Stops the read; the state is already Completed, so the read loop's end does not
                // turn it into Closed.
                return false
            }
            else -> notify(SearchStream.Event(KeywordSearchEvent.Unknown(json.toString())))
        }
        // Book and unknown events keep the stream open.
        return true
    }

    private fun setState(newState: SseState) {
        // Written before listeners are notified, so a listener reading state sees the new value.
        state = newState
        notify(SearchStream.State(newState))
    }

    private fun notify(stream: SearchStream<out KeywordSearchEvent>) {
        // Listeners run outside the lock on a copy, so one that calls start or cancel cannot
        // change the list being iterated.
        val current = synchronized(this) { listeners.toList() }
        current.forEach { it(stream) }
    }
}
