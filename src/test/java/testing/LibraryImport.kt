package testing

import android.net.Uri
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.repository.book.IBookRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import testing.AppOnBackend.awaitOnMain
import testing.AppOnBackend.container
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The running app's shelf: the guest its start signs in, and books imported as the home page imports them. */
object LibraryImport {
    /** The guest, once the login handler has opened the guest's database. */
    fun signedInGuest() = awaitOnMain {
        container().userRepository.getLoginInfo().takeIf {
            it.loginType == LoginType.GUEST && it.userId.isNotEmpty() && container().accountManager.readerUserIdFlow.value == it.userId
        }
    }.also {
        // The shelf reloads from the newly opened database meanwhile (no signal of its own).
        AppOnBackend.pollOnMain(1_500) { null }
    }

    fun shelf(): List<Book> = container().bookRepository.getAllDisplayBookListWrapperFlow().value.books

    /** Imports [file] (its metadata, then the user-import params); the book once it is on the shelf. */
    fun import(file: File): Book = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val books = container().bookRepository
        val uri = Uri.fromFile(file)
        val metadata = books.getUriMetadata(uri)
        assertTrue(books.checkSupportedFileType(metadata))
        books.importBooks(context, listOf(IBookRepository.ImportBookParams.createUserImportParams(context, uri, metadata)), false)
        awaitOnMain { shelf().firstOrNull { it.title == file.nameWithoutExtension }?.takeIf { books.getBookById(it.bookId) != null } }
    }

    /**
     * An EPUB titled [title] (by [author], if given), one chapter a paragraph (a.xhtml, b.xhtml, ...; with several, a table
     * of contents names them "Chapter 1", ...), written to the cache as [title].epub.
     */
    fun epub(title: String, vararg paragraphs: String, author: String? = null): File = File(RuntimeEnvironment.getApplication().cacheDir, "$title.epub").also { file ->
        val pages = paragraphs.indices.map { "${'a' + it}.xhtml" }
        ZipOutputStream(file.outputStream()).use { zip ->
            fun put(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
            put("META-INF/container.xml", """<container xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="content.opf"/></rootfiles></container>""")
            put("content.opf", """<package xmlns="http://www.idpf.org/2007/opf" xmlns:dc="http://purl.org/dc/elements/1.1/"><metadata><dc:title>$title</dc:title>${author?.let { "<dc:creator>$it</dc:creator>" }.orEmpty()}</metadata>
                <manifest>${pages.joinToString("") { """<item id="$it" href="$it" media-type="application/xhtml+xml"/>""" }}${if (pages.size > 1) """<item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>""" else ""}</manifest>
                <spine>${pages.joinToString("") { """<itemref idref="$it"/>""" }}</spine></package>""")
            put("toc.ncx", """<ncx xmlns="http://www.daisy.org/z3986/2005/ncx/"><navMap>${pages.withIndex().joinToString("") { (i, page) ->
                """<navPoint><navLabel><text>Chapter ${i + 1}</text></navLabel><content src="$page"/></navPoint>""" }}</navMap></ncx>""")
            pages.zip(paragraphs).forEach { (page, paragraph) -> put(page, "<html><body><p>$paragraph</p></body></html>") }
        }
    }
}
