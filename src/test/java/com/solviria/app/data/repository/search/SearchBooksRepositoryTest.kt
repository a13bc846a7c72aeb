/*
 * Tests SearchBooksRepository's keyword search, AI search and search history. Two servers are
 * used. A JDK HttpServer replays a fixed server-sent-events body for any book search and records
 * each query string. BackendServer, in the last test, matches real books. repository() builds a
 * fresh repository over a new Retrofit client and a new SharedSearchPreference, so calling it
 * twice models an app restart over the same stored history. Results are read from the callback
 * stream and the per-key result flow, and CountDownLatch waits on End events because the searches
 * report back on other threads.
 */
package com.solviria.app.data.repository.search

import android.app.Application
import org.robolectric.RuntimeEnvironment
import app.api.BookStoreApi
import com.solviria.app.core.network.sse.SseState
import com.solviria.app.data.datasource.remote.search.SearchBookApiSource
import com.solviria.app.data.model.domain.search.KeywordSearchEvent
import com.solviria.app.data.model.domain.search.ai.AiSearchEvent
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import network.RetrofitClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import provider.SharedSearchPreference

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchBooksRepositoryTest {
    /**
     * Thread-safe list, since the HttpServer handler thread writes while the test thread reads.
     */
    private val queries = CopyOnWriteArrayList<String>()
    /**
     * Port 0 picks a free port; a backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/stores/books") { exchange ->
            queries.add(exchange.requestURI.rawQuery.orEmpty())
            // Two book events from stores a and b, then end; trimIndent keeps the blank lines that
            // separate SSE events, and the final blank line closes the end event.
            val body = """
                data: {"event":"book","storeId":"a","books":[{"title":"Dune","s3Id":"s1","storeId":"a"}]}

                data: {"event":"book","storeId":"b","books":[{"title":"Dune Messiah","s3Id":"s2","storeId":"b"}]}

                data: {"event":"end"}

            """.trimIndent().toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            // The exact byte length is sent, so the client sees the body finish right after the
            // end event.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"
    private val context = RuntimeEnvironment.getApplication()
    // One thread, as the app scope runs its saves in order.
    private val scope = CoroutineScope(SupervisorJob() + Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    private fun repository(url: String = this.url): SearchBooksRepository {
        // A trailing slash is added because Retrofit base URLs must end in '/'.
        val client = RetrofitClient("$url/")
        val preference = SharedSearchPreference(context)
        return SearchBooksRepository(
            context, scope, Dispatchers.IO, { preference },
            SearchBookApiSource(client.create(BookStoreApi::class.java)), client, url,
        )
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun traditionalSearchGathersEverySourcesBooksUntilTheEnd() {
        val repository = repository()
        val key = SearchKey.TraditionalSearchKey("dune")
        val ended = CountDownLatch(1)
        val states = CopyOnWriteArrayList<SseState>()
        repository.traditionalSearch(key) { stream ->
            when (stream) {
                is SearchStream.State -> states.add(stream.state)
                is SearchStream.Event -> if (stream.event == KeywordSearchEvent.End) ended.countDown()
            }
        }
        // Fails the test if the end event has not arrived within 10 s.
        assertTrue(ended.await(10, TimeUnit.SECONDS))
        val result = repository.getSearchBookResultFlow(key)!!.value
        assertEquals(listOf("Dune", "Dune Messiah"), result.searchBookInfoList.map { it.title })
        // Both store ids appear, showing each source's event was taken in.
        assertEquals(setOf("a", "b"), result.loadedSourceIdSet)
        assertEquals("Dune Messiah", repository.getSearchBookInfoByS3Id(key, "s2")?.title)
        // single() also shows the whole search went out as one request.
        assertTrue(queries.single().contains("query=dune"))
        // Connecting is the first state reported, before any event.
        assertEquals(SseState.Connecting, states.first())
    }

    @Test
    fun searchHistoryKeepsTheLatestFirstAndSurvivesARestart() = runBlocking {
        val repository = repository()
        repository.addOrUpdateSearchRecordList("dune")
        repository.addOrUpdateSearchRecordList("tolkien")
        // Searching dune again moves it to the front instead of adding a second entry.
        repository.addOrUpdateSearchRecordList("dune")
        // Saves run in the background on the single-thread scope; the pause gives them time to be
        // written before a second repository reads them.
        Thread.sleep(500)
        val reloaded = repository()
        reloaded.loadSearchRecordList()
        // dune, searched last, comes ahead of tolkien, with no duplicate.
        assertEquals(listOf("dune", "tolkien"), reloaded.searchRecordListFlow.value.map { it.text })
    }

    @Test
    fun backendStreamsTheBooksItHoldsWhoseTitleOrAuthorHoldsTheQuery() {
        val backend = backend.BackendServer().start()
        try {
            backend.books["b1"] = mutableMapOf("bookId" to "b1", "title" to "Dune", "author" to "Frank Herbert", "s3Id" to "s1")
            backend.books["b2"] = mutableMapOf("bookId" to "b2", "title" to "Emma", "author" to "Jane Austen")
            // BackendServer's baseUrl ends in '/', trimmed here because repository() appends one.
            val repository = repository(backend.baseUrl.trimEnd('/'))
            val key = SearchKey.TraditionalSearchKey("herbert")
            // Two End events are expected: one from the keyword search and one from the AI search.
            val ended = CountDownLatch(2)
            val aiResults = CopyOnWriteArrayList<String>()
            repository.traditionalSearch(key) { if ((it as? SearchStream.Event)?.event == KeywordSearchEvent.End) ended.countDown() }
            repository.aiSearch(SearchKey.AISearchKey("a novel about emma woodhouse")) { stream ->
                when (val event = (stream as? SearchStream.Event)?.event) {
                    is AiSearchEvent.AiQueryResult -> event.results.forEach { aiResults.add(it.bookId) }
                    AiSearchEvent.End -> ended.countDown()
                    else -> {}
                }
            }
            assertTrue(ended.await(10, TimeUnit.SECONDS))
            // herbert matches only b1's author, so Dune is the only title.
            assertEquals(listOf("Dune"), repository.getSearchBookResultFlow(key)!!.value.searchBookInfoList.map { it.title })
            // The AI query mentions emma, and only b2 comes back.
            assertEquals(listOf("b2"), aiResults)
        } finally {
            backend.stop()
        }
    }
}
