/*
 * Runs the book downloader against an in-process HTTP server that serves a 40,000-byte body on one
 * route and a 404 on another. The first download's progress flow is collected in full. It must
 * include a Downloading step and end in Completed with a file equal to the body byte for byte. The
 * second download, with one retry, must end in Failed and leave no file. The server is stopped in
 * finally even when an assertion fails.
 */
package com.solviria.app.core.handler.download

import com.sun.net.httpserver.HttpServer
import download.DownloaderProvider
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DownloaderTest {
    @Test
    fun downloadsThroughSchedulerAndReportsMissingFile() = runBlocking {
        // Bytes cycle through 0 to 250, so any truncation or reordering changes the content.
        val body = ByteArray(40_000) { (it % 251).toByte() }
        // Port 0 lets the OS choose a free port, read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/book.epub") { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
        // A length of -1 sends the 404 with no body.
        server.createContext("/missing") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        server.start()
        val dir = Files.createTempDirectory("dl").toFile()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val downloader = DownloaderProvider.createBookDownloader()
            val events = downloader.download(IDownloader.DownloadParams("b1", "$base/book.epub", dir, "book.epub")).toList()
            val done = events.last() as IDownloader.DownloadProgress.Completed
            assertTrue(events.any { it is IDownloader.DownloadProgress.Downloading })
            assertTrue(File(done.filePath).readBytes().contentEquals(body))

            val failed = downloader.download(IDownloader.DownloadParams("b2", "$base/missing", dir, "x", retryCount = 1)).toList()
            assertTrue(failed.last() is IDownloader.DownloadProgress.Failed)
            // A failed download must not leave a partial file named x in the target directory.
            assertEquals(false, File(dir, "x").exists())
        } finally {
            server.stop(0)
        }
    }
}
