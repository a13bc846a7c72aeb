/*
 * Fetches the font list from the in-process backend through ReaderApi and checks the families
 * ReaderFont derives from it. It then downloads the first font's file with the client's OkHttp
 * client and compares the file's MD5 with the one the list gives.
 */
package com.solviria.app.reader.panels

import backend.BackendServer
import com.solviria.app.reader.data.model.ReaderFont
import ek.ReaderApi
import kotlinx.coroutines.runBlocking
import network.RetrofitClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ServerFontsTest {
    private val server = BackendServer().start()
    private val client = RetrofitClient(server.baseUrl)

    @After
    fun tearDown() = server.stop()

    @Test
    fun theReaderFontsDownloadAsTheFilesTheServerNames() = runBlocking {
        val items = client.create(ReaderApi::class.java).getFontConfigs().data.orEmpty()
        assertEquals(listOf("Literata", "TimesNewRoman"), items.map { ReaderFont.fromFontConfigItem(it).fontFamily })
        val item = items.first()
        val bytes = client.okHttpClient.newCall(Request.Builder().url(item.url).build()).execute().body!!.bytes()
        // Each digest byte becomes two lowercase hex digits, so 0x0A gives "0a" and the 16-byte
        // digest gives 32 characters.
        assertEquals(item.md5, MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) })
    }
}
