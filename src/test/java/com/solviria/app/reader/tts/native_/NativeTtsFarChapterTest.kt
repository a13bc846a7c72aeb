/*
 * Checks that NativeTtsUtteranceIterator can read chapters the reader holds no text for. A
 * three-chapter EPUB is written by hand, ReadBookController.book points at it, and chapterCount is
 * set. The publication's container serves nothing, so the sentences asserted have to come from
 * that EPUB file. ChapterProvider.upViewSize sets a page size before each test. ReadBookController
 * fields are static and are reset after each test.
 */
package com.solviria.app.reader.tts.native_

import app.readbook.ReadBookController
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.resource.Resource
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NativeTtsFarChapterTest {

    @After
    fun reset() {
        ReadBookController.book = null
        ReadBookController.chapterCount = 0
    }

    /**
     * The container.xml points to the OPF, whose spine orders a, b, c, with one paragraph per
     * chapter. deleteOnExit removes the file when the JVM exits.
     */
    private fun epub(): File = File.createTempFile("far", ".epub").apply {
        deleteOnExit()
        ZipOutputStream(outputStream()).use { zip ->
            fun put(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
            put("META-INF/container.xml", """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""")
            put("OEBPS/content.opf", """<package><manifest><item id="a" href="a.xhtml"/><item id="b" href="b.xhtml"/><item id="c" href="c.xhtml"/></manifest>""" +
                """<spine><itemref idref="a"/><itemref idref="b"/><itemref idref="c"/></spine></package>""")
            put("OEBPS/a.xhtml", "<html><body><p>First chapter.</p></body></html>")
            put("OEBPS/b.xhtml", "<html><body><p>Far away it rains. Then it stops.</p></body></html>")
            put("OEBPS/c.xhtml", "<html><body><p>Further on it snows. Then it melts.</p></body></html>")
        }
    }

    /**
     * The reading order mirrors the spine's hrefs, but every get returns null.
     */
    private fun publication() = Publication(
        Manifest(Metadata(), readingOrder = listOf("a", "b", "c").map { Link(Url("OEBPS/$it.xhtml")!!) }),
        object : Container {
            override val entries: Set<Url> = emptySet()
            override fun get(url: Url): Resource? = null
        },
    )

    @Test
    fun aChapterBeyondTheReadersCacheIsReadFromTheBooksChapterListAndLaidOut() = runBlocking {
        ChapterProvider.upViewSize(480, 360)
        ReadBookController.book = Book(bookUrl = epub().path)
        // The reader reports 2 chapters although the EPUB has three; moving from chapter 0 to 1
        // still has to work.
        ReadBookController.chapterCount = 2
        val iterator = NativeTtsUtteranceIterator(publication(), null, Language("en"))

        assertTrue(iterator.moveToNextChapter())
        assertEquals(1, iterator.chapterIndex)
        // Chapter b splits into two sentences, and the last one is "Then it stops.".
        assertEquals("Then it stops.", iterator.sentenceItem(iterator.sentences.lastIndex)?.text)
    }

    @Test
    fun readingAloudFromAChapterTwoAwayFromTheOneOnScreenReadsItsSentences() = runBlocking {
        ChapterProvider.upViewSize(480, 360)
        ReadBookController.book = Book(bookUrl = epub().path)
        // All three chapters are reported here.
        ReadBookController.chapterCount = 3
        val iterator = NativeTtsUtteranceIterator(publication(), null, Language("en"))

        // The reader shows chapter 0; read-aloud starts at chapter 2 (as after a jump in the contents).
        iterator.seekToResource(2)
        assertEquals(2, iterator.chapterIndex)
        // Chapter c's last sentence shows the seek loaded and split chapter 2 rather than the
        // chapter on screen.
        assertEquals("Then it melts.", iterator.sentenceItem(iterator.sentences.lastIndex)?.text)
    }
}
