/*
 * Runs ReaderPublicationOpener's asset retriever and publication opener on files written into a
 * temporary folder. The files are a plain text book, a hand-built two-page EPUB and two files that
 * cannot open. open chains the two Readium steps: a retrieval failure becomes a Try.Failure, and
 * any other result is opened without user interaction. The tests cast results to Try.Success and
 * inspect the publication's profile, metadata, reading order, table of contents and stored
 * resources.
 */
package com.solviria.app.reader

import android.app.Application
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReaderPublicationOpenerTest {

    /**
     * TemporaryFolder makes a fresh folder before each test and deletes it afterwards. The
     * annotation goes on the getter because that is the member JUnit reads.
     */
    @get:Rule
    val dir = TemporaryFolder()

    /**
     * Created lazily, on first use inside a test, once Robolectric has an application to pass.
     */
    private val opener by lazy { ReaderPublicationOpener(RuntimeEnvironment.getApplication()) }

    private fun open(file: File): Try<Publication, Any> = runBlocking {
        // Url(...) returns null for text it cannot parse, and the !! stops the test there.
        when (val asset = opener.assetRetriever.retrieve(Url("file://" + file.path)!!)) {
            is Try.Failure -> Try.failure(asset.value)
            is Try.Success -> opener.publicationOpener.open(asset.value, allowUserInteraction = false)
        }
    }

    @Test
    fun opensTxtIntoChapters() {
        val file = dir.newFile("book.txt").apply {
            // Only the two lines that start with "Chapter" should become table-of-contents
            // entries. The body lines should not.
            writeText("Chapter 1 Start\nIt begins.\nChapter 2 End\nIt ends.\n")
        }
        // A failed open makes this cast throw, which fails the test.
        val publication = (open(file) as Try.Success).value
        assertTrue(publication.conformsTo(Publication.Profile.TXT))
        assertEquals(listOf("Chapter 1 Start", "Chapter 2 End"), publication.tableOfContents.map { it.title })
    }

    @Test
    fun opensEpubSpineAndToc() {
        val file = dir.newFile("book.epub")
        ZipOutputStream(file.outputStream()).use { zip ->
            fun put(name: String, text: String) {
                // ZipOutputStream keeps one entry open at a time, so each entry is started,
                // written and closed before the next one.
                zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry()
            }
            // container.xml names OEBPS/content.opf as the package document.
            put("META-INF/container.xml", """<container xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""")
            // The manifest lists a before b, while the spine orders b then a.
            put("OEBPS/content.opf", """<package xmlns="http://www.idpf.org/2007/opf" xmlns:dc="http://purl.org/dc/elements/1.1/"><metadata><dc:title>Two Pages</dc:title><dc:language>en</dc:language></metadata>
                <manifest><item id="a" href="a.xhtml" media-type="application/xhtml+xml"/><item id="b" href="b.xhtml" media-type="application/xhtml+xml"/><item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/></manifest>
                <spine><itemref idref="b"/><itemref idref="a"/></spine></package>""")
            // The NCX holds one entry, "First", pointing at b.xhtml relative to OEBPS.
            put("OEBPS/toc.ncx", """<ncx xmlns="http://www.daisy.org/z3986/2005/ncx/"><navMap><navPoint><navLabel><text>First</text></navLabel><content src="b.xhtml"/></navPoint></navMap></ncx>""")
            put("OEBPS/a.xhtml", "<html><body><p>Page A</p></body></html>")
            put("OEBPS/b.xhtml", "<html><body><p>Page B</p></body></html>")
        }
        val publication = (open(file) as Try.Success).value
        assertEquals("Two Pages", publication.metadata.title)
        // The spine's order, not the manifest's.
        assertEquals(listOf("OEBPS/b.xhtml", "OEBPS/a.xhtml"), publication.readingOrder.map { it.href.toString() })
        // The href is resolved against the package folder, so "b.xhtml" comes back as
        // "OEBPS/b.xhtml".
        assertEquals(listOf("First" to "OEBPS/b.xhtml"), publication.tableOfContents.map { it.title to it.href.toString() })
        // Reads the first resource in reading order from the container. The lookup returns null
        // for an unknown href, which the !! turns into a test failure.
        val page = runBlocking { publication.container[publication.readingOrder[0].href]!!.read() }
        // The bytes are decoded with the platform's default charset.
        assertTrue(String((page as Try.Success).value).contains("Page B"))
    }

    @Test
    fun fileThatCannotOpenFails() {
        // A .doc holding a single character.
        assertTrue(open(dir.newFile("notes.doc").apply { writeText("x") }) is Try.Failure)
        // An .epub name on bytes that are not a ZIP. Whether retrieval or opening rejects it, open
        // returns a Try.Failure.
        assertTrue(open(dir.newFile("broken.epub").apply { writeText("not a zip") }) is Try.Failure)
    }
}
