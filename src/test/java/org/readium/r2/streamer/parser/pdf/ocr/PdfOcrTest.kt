/*
 * Exercises the PDF OCR pipeline against test PDFs. It covers the repository's cache rules when
 * the engine version changes, and page opening and rendering with per-page playback estimates from
 * stored OCR text. It also runs OCR of a scanned page through the scheduler, whose result is
 * stored and then served by the content iterator. Most tests use an in-memory OCR database closed
 * after each test; the first uses the app's database under a named instance released in finally.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.readium.adapter.pdfium.document.PdfiumDocumentFactory
import org.readium.r2.pdf.ocr.paddle.PaddleOcrEngineFactory
import org.readium.r2.shared.data.db.OcrTestDatabase
import com.solviria.app.core.env.Environment
import com.solviria.data.db.ReadinDatabase
import org.readium.r2.shared.publication.pdf.PdfOcrRequestReason
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.util.Url
import org.readium.r2.streamer.parser.PlaybackTimeEstimator
import org.readium.r2.streamer.parser.pdf.PdfPlaybackProgressService
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PdfOcrTest {
    @get:Rule val tmp = TemporaryFolder()
    private val db = OcrTestDatabase.create()
    private val repository = PdfOcrRepository(db.pdfOcrDao())
    private val context get() = RuntimeEnvironment.getApplication()

    @After fun close() = db.close()

    @Test
    fun aNewEngineVersionDropsTheSampledPagesOfTheAppsDatabaseAndKeepsTheReadOnes() = runBlocking {
        val cache = PdfOcrRepository(ReadinDatabase.create(context, Environment.PRODUCTION, "ocr-cache").pdfOcrDao())
        try {
            // Page 0 is stored as part of the sample result, page 2 as a page read on its own.
            fun page(index: Int) = PdfOcrPage("/b.pdf", index, "text $index", "en", "latin", PdfOcrScript.LATIN, 0.9f, PdfOcrPageStatus.SUCCESS)
            val config = PdfOcrConfig("paddle", "1", "cfg")
            cache.prepareDocument("/b.pdf", 3, "paddle", "1", "cfg")
            cache.saveSampleResult("/b.pdf", true, listOf(OcrModelCandidate("latin", PdfOcrScript.LATIN)), listOf(page(0)), config)
            cache.savePageResult(page(2))
            // Preparing again with engine version "2" drops the sampled page 0 and keeps page 2,
            // so only index 2 remains.
            cache.prepareDocument("/b.pdf", 3, "paddle", "2", "cfg")
            assertEquals(listOf(2), cache.getSuccessfulPagesSnapshot("/b.pdf").pages.map { it.pageIndex })
        } finally {
            // Released in finally, so the named database is freed even when the assertion fails.
            ReadinDatabase.release("ocr-cache")
        }
    }

    @Test
    fun opensPdfPagesAndEstimatesProgressPerPage() = runBlocking {
        val file = TestPdfs.textPdf(File(tmp.root, "a.pdf"), "One", "Two", "Three")
        val doc = PdfiumDocumentFactory(context).open(file)
        assertEquals(3, doc.pageCount)
        // The page size comes back in PDF points, 612 by 792, while the bitmap is scaled to a
        // height of 400 pixels.
        val page = doc.renderPage(context, 1, 400)!!
        assertEquals(612f to 792f, page.pageWidth to page.pageHeight)
        assertEquals(400, page.bitmap.height)

        repository.savePageResult(PdfOcrPage(file.path, 0, "a".repeat(100), "en", "latin", PdfOcrScript.LATIN, 0.9f, PdfOcrPageStatus.SUCCESS))
        repository.savePageResult(PdfOcrPage(file.path, 2, "b".repeat(300), "en", "latin", PdfOcrScript.LATIN, 0.9f, PdfOcrPageStatus.SUCCESS))
        // The factory returns a function of the service context; fakeContext supplies one.
        val progress = PdfPlaybackProgressService.factory(file.path, 3, repository)(fakeContext())
        // The locator is at the start of page 2, so played time covers pages 0 and 1: 100 + 200 =
        // 300 chars.
        val atPage2 = PdfOcrLocators.createLocator(Url("a.pdf")!!, 2, null, null, 0, 1, 0.0, null, null, "b", null)
        // Page 1 has no text yet: it counts as the average page, (100 + 300) / 2 chars.
        assertEquals(PlaybackTimeEstimator.estimateMillis(300, 1.0), progress.getPlayedMillis(1.0, atPage2))
        // The total covers all three pages: 100 + 200 + 300 = 600 chars.
        assertEquals(PlaybackTimeEstimator.estimateMillis(600, 1.0), progress.getTotalDurationMillis(1.0))
        doc.close()
    }

    @Test
    fun ocrsScannedPageAndServesItsTextForReadAloud() = runBlocking {
        val file = TestPdfs.scannedPdf(File(tmp.root, "scan.pdf"), "HELLO WORLD.")
        val doc = PdfiumDocumentFactory(context).open(file)
        val scheduler = DefaultPdfOcrScheduler(context, file.path, doc, repository, PaddleOcrEngineFactory())

        // OCR runs inside the scheduler here; reading through the DAO below shows the result was
        // also stored.
        val page = scheduler.ensurePageOcr(0, PdfOcrRequestReason.TTS_BLOCKING)
        assertEquals(2, page?.status)
        assertTrue(page!!.text, page.text!!.contains("HELLO WORLD"))
        assertEquals(page.text, db.pdfOcrDao().getOcrPage(file.path, 0)?.text)

        val iterator = PdfOcrResourceContentIterator(file.path, 1, Url("scan.pdf")!!, repository, scheduler, null)
        assertTrue(iterator.hasNext())
        // The first element the iterator yields is the stored OCR text of page 0.
        val element = iterator.next() as Content.TextElement
        assertTrue(element.text, element.text.contains("HELLO WORLD"))
        // The element's locator carries the page index it came from.
        assertEquals(0, PdfOcrLocators.getPageIndex(element.locator))
        scheduler.close()
        doc.close()
    }

    /**
     * A minimal service context: an empty manifest, a one-file container, and a holder that finds
     * no service, so the progress service gets no other service to call on.
     */
    private fun fakeContext() = org.readium.r2.shared.publication.Publication.Service.Context(
        org.readium.r2.shared.publication.Manifest(org.readium.r2.shared.publication.Metadata()),
        org.readium.r2.shared.util.data.SingleResourceContainer(Url("a.pdf")!!, org.readium.r2.shared.util.resource.FileResource(File("a.pdf"))),
        object : org.readium.r2.shared.publication.PublicationServicesHolder {
            override fun <T : org.readium.r2.shared.publication.Publication.Service> findService(serviceType: kotlin.reflect.KClass<T>): T? = null
        },
    )
}
