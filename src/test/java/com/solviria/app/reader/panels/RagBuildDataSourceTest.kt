/*
 * Runs the RAG build data source against an in-process backend. A book is registered by id and
 * MD5, and its status is read before and after a build. The source's Result types are then checked
 * for a server refusal and for an unreachable server. Each test instance starts its own server,
 * and tearDown stops it.
 */
package com.solviria.app.reader.panels

import backend.BackendServer
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.datasource.remote.rag.RagBuildDataSource
import com.solviria.app.reader.data.model.network.response.RagStatusResponse
import kotlinx.coroutines.runBlocking
import network.RetrofitClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RagBuildDataSourceTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh server.
     */
    private val server = BackendServer().start()
    private val source = RagBuildDataSource(RetrofitClient(server.baseUrl))

    @After
    fun tearDown() = server.stop()

    @Test
    fun buildingABookMakesItsIndexReady() = runBlocking {
        server.rag.putBook("b1", "md5-1", "The whale swam north.\nThe captain followed.")
        assertEquals("NONE", (source.getBuildStatus("md5-1") as Result.Success<RagStatusResponse>).data.status)
        assertEquals(Result.Success(Unit), source.startBuild("b1"))
        val status = (source.getBuildStatus("md5-1") as Result.Success<RagStatusResponse>).data
        // The status is read straight after startBuild with no polling, so the build must be
        // finished by the time that call returns.
        assertEquals("READY" to 100, status.status to status.progress)
    }

    @Test
    fun aServerRefusalIsFailedAndNoServerIsError() = runBlocking {
        assertEquals(404, (source.startBuild("unknown") as Result.Failed).errorCode)
        // After the stop, the next call cannot connect, which the source reports as Error rather
        // than Failed.
        server.stop()
        assertTrue(source.getBuildStatus("md5-1") is Result.Error)
    }
}
