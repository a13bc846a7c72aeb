/*
 * Checks that BookSyncHandler fetches the shelf from BackendServer only on demand while no books
 * wait to sync. With an empty need-sync map, no list is emitted within 300 ms, and
 * manualSyncBookList then emits the server's books. The handler runs on its own SupervisorJob
 * scope, cancelled in tearDown before the server stops, so no background poll outlives the test.
 * pollMillis = 50 means any polling would show up well inside the 300 ms window.
 */
package com.solviria.app.data.repository.book.handler.sync

import android.app.Application
import app.api.BookShelfApi
import app.api.ReadingRecordApi
import backend.BackendServer
import com.solviria.app.data.datasource.remote.book.api.BookApiDataSource
import com.solviria.app.data.repository.book.IBookRepositoryDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import network.RetrofitClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BookSyncHandlerTest {
    private val server = BackendServer().start()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val client = RetrofitClient(server.baseUrl)
    private val handler = BookSyncHandler(
        scope, BookApiDataSource(client.create(BookShelfApi::class.java), client.create(ReadingRecordApi::class.java)),
        object : IBookRepositoryDelegate { override fun existsBookBeenImported(uriMd5: String) = false }, pollMillis = 50,
    )

    @After
    fun tearDown() {
        scope.cancel()
        server.stop()
    }

    @Test
    fun fetchesTheShelfOnDemandAndOnlyPollsWhileBooksWait() = runBlocking {
        server.books["b1"] = mutableMapOf("bookId" to "b1", "title" to "Book one")
        handler.updateNeedSyncBookMap(emptyMap())
        // withTimeoutOrNull returns null when nothing arrives in 300 ms, six poll intervals of 50
        // ms.
        assertNull(withTimeoutOrNull(300) { handler.syncBookListFlow.first() })

        // The collector starts before the manual sync so it cannot miss the emission; the 100 ms
        // delay gives it time to subscribe.
        val fetched = scope.async { handler.syncBookListFlow.first() }
        kotlinx.coroutines.delay(100)
        handler.manualSyncBookList()
        assertEquals(listOf("b1"), withTimeout(5_000) { fetched.await() }.map { it.bookId })
    }
}
