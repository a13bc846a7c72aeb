package com.solviria.app.di

import androidx.appcompat.app.AppCompatActivity
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.enums.LoginType
import elk.ElkHandlerHolder
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stat.StatServer
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.AppOnBackend.container
import testing.LibraryImport.import
import testing.LibraryImport.shelf
import testing.LibraryImport.signedInGuest
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The data jobs through the running app's container, against the backend and stat stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AppDataJobsTest {
    companion object {
        private val stat = StatServer()

        @BeforeClass @JvmStatic fun startServers() {
            AppOnBackend.start()
            AppOnBackend.server.configs["bannerSwitch"] = 0
            stat.start()
            System.setProperty("app.services.stat.port", stat.port.toString())
        }

        @AfterClass @JvmStatic fun stopServers() {
            AppOnBackend.stop()
            stat.stop()
            System.clearProperty("app.services.stat.port")
        }
    }

    private val context get() = RuntimeEnvironment.getApplication()
    private val books get() = container().bookRepository

    private fun txt(name: String) = File(context.cacheDir, "$name.txt").apply { writeText("Chapter 1\n$name\n") }

    @Test
    fun importTxtEpubAndPdfAndListTheShelf() {
        signedInGuest()
        val epub = File(context.cacheDir, "Walden.epub")
        ZipOutputStream(epub.outputStream()).use { zip ->
            fun put(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
            put("META-INF/container.xml", """<container xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="content.opf"/></rootfiles></container>""")
            put("content.opf", """<package xmlns="http://www.idpf.org/2007/opf" xmlns:dc="http://purl.org/dc/elements/1.1/"><metadata><dc:title>Walden</dc:title></metadata>
                <manifest><item id="a" href="a.xhtml" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="a"/></spine></package>""")
            put("a.xhtml", "<html><body><p>I went to the woods.</p></body></html>")
        }
        val pdf = File(context.cacheDir, "Letters.pdf").also { f -> PDDocument().use { it.addPage(PDPage()); it.save(f) } }

        listOf(txt("Moby Dick"), epub, pdf).forEach(::import)

        assertTrue(shelf().map { it.title }.containsAll(listOf("Moby Dick", "Walden", "Letters")))
    }

    @Test
    fun deleteABook() = runBlocking {
        signedInGuest()
        val book = import(txt("Gone Soon"))

        assertTrue(books.deleteBooks(listOf(book.bookId)) is Result.Success)
        awaitOnMain { shelf().takeIf { s -> s.none { it.bookId == book.bookId } } }
        assertEquals(null, books.getBookById(book.bookId))
    }

    @Test
    fun groupBooks() = runBlocking {
        signedInGuest()
        val book = import(txt("Grouped"))
        val group = books.getLibraryGroupRepository().createGroup("Novels") as Result.Success

        assertTrue(books.moveBooksToGroup(listOf(book.bookId), group.data.groupId) is Result.Success)
        assertEquals(group.data.groupId, books.getBookById(book.bookId)?.groupId)
        assertEquals(listOf("Novels"), AppOnBackend.server.groups.values.map { it["groupName"] })
    }

    @Test
    fun signInWithAnAccountAndSignOutBackToAGuest() = runBlocking {
        val guest = signedInGuest()
        val users = container().userRepository

        val login = users.wechatLogin("wx-code")
        assertEquals(LoginType.WECHAT, users.getLoginInfo().loginType)
        assertEquals("r-" + AppOnBackend.server.accounts.users.keys.last(), (login as Result.Success).data.readerId)

        users.logout(Robolectric.buildActivity(AppCompatActivity::class.java).get())
        // Signed out, the app's start work signs a guest in again.
        val again = signedInGuest()
        assertEquals(guest.userId, again.userId)
        assertTrue(AppOnBackend.server.accounts.userTokens.isEmpty())
    }

    @Test
    fun syncTheShelfAndFetchTheServerConfig() {
        signedInGuest()
        AppOnBackend.server.books["s1"] = mutableMapOf("bookId" to "s1", "title" to "From another device")

        books.manualSyncBookList()

        awaitOnMain { shelf().firstOrNull { it.bookId == "s1" } }
        // The start fetched the server's config: its banner switch is off.
        assertFalse(awaitOnMain { container().serverConfigRepository.showHomeBannerFlow.value.takeIf { !it } })
    }

    @Test
    fun reportAnAnalyticsEventToTheStatService() {
        val guest = signedInGuest()
        // The login handler hands the user to the reporting once the guest is in.
        awaitOnMain { container().userSessionManager.userIdFlow.value.takeIf { it == guest.userId } }

        AnalyticsUtil.trackEvent("book_open", mapOf("bookId" to "b1"))
        ElkHandlerHolder.getHandler()!!.flush()

        val event = awaitOnMain { stat.events.firstOrNull { it["eventType"] == "book_open" } }
        assertEquals(mapOf("bookId" to "b1", "userId" to guest.userId), event["eventValue"])
    }
}
