/*
 * Sends a temp file through FileUploadBus to BackendServer's upload routes. The test checks the
 * progress states, the bytes the server joined on commit, and that a repeat of a committed upload
 * goes straight to success. It also checks that a request with size 0 cannot be created, and that
 * a request for a missing file is created but its upload ends in Failed.
 */
package com.solviria.mid.commonbiz.upload

import android.app.Application
import backend.BackendServer
import com.solviria.app.core.handler.upload.UploadRequest
import com.solviria.app.core.handler.upload.UploadState
import com.solviria.mid.commonbiz.upload.data.api.UploadApi
import java.io.File
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import network.RetrofitClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileUploadBusTest {
    private val server = BackendServer().start()
    private val bus = FileUploadBus(RetrofitClient(server.baseUrl).create(UploadApi::class.java))

    @After
    fun stop() = server.stop()

    @Test
    fun uploadsChunksAndJoinsThemOnCommit() = runBlocking {
        val bytes = ByteArray(10) { it.toByte() }
        val file = File.createTempFile("upload", ".mp3").apply { writeBytes(bytes) }
        // Size is 10 and the last argument is 4. The three Progress states expected below match 10
        // bytes sent in parts of at most 4 (4, 4, 2).
        val request = UploadRequest.create("u1", file.path, "a", "mp3", 10, "b1", 4)!!
        val states = bus.upload(request).toList()
        assertEquals(3, states.filterIsInstance<UploadState.Progress>().size)
        val done = states.last() as UploadState.Succeeded
        // The server must hold exactly the original bytes under the returned fileId.
        assertArrayEquals(bytes, server.uploads.files[done.fileId])
        // Once committed, the same upload resumes straight to its file.
        assertEquals(listOf(UploadState.Started, done), bus.upload(request).toList())
    }

    @Test
    fun missingFileAndEmptySizeFail() = runBlocking {
        // With size 0 create returns null. With size 5 the same missing path still yields a
        // request.
        assertNull(UploadRequest.create("u2", "/nope", "a", "mp3", 0, "b", 4))
        val states = bus.upload(UploadRequest.create("u3", "/nope", "a", "mp3", 5, "b", 4)!!).toList()
        // Only the final state is checked, and it must be Failed.
        assertTrue(states.last() is UploadState.Failed)
    }
}
