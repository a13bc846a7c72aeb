/*
 * Checks that a text-to-speech navigator speaks the OCR text of a scanned PDF page. The
 * publication's only reading-order item is that PDF, and its content service reads through an
 * OCR-backed iterator, an in-memory database and an OCR scheduler. Control passes from navigator
 * creation, which waits for OCR of the page, to the shadowed system engine's init callback, and
 * then to play. The test idles the main looper by hand at each stage.
 */
package org.readium.navigator.media.tts

import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.readium.adapter.pdfium.document.PdfiumDocumentFactory
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.r2.pdf.ocr.paddle.PaddleOcrEngineFactory
import org.readium.r2.shared.data.db.OcrTestDatabase
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.content.DefaultContentService
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.SingleResourceContainer
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.FileResource
import org.readium.r2.streamer.parser.pdf.ocr.DefaultPdfOcrScheduler
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrRepository
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrResourceContentIterator
import org.readium.r2.streamer.parser.pdf.ocr.TestPdfs
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/** A scanned PDF page has no text of its own: read aloud speaks what OCR found on it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PdfOcrReadAloudTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The in-memory database lives for this test instance and is closed after the test.
     */
    private val db = OcrTestDatabase.create()

    @After fun close() = db.close()

    @Test
    fun readsTheOcrTextOfAPageWithoutText() {
        val app = RuntimeEnvironment.getApplication()
        val file = TestPdfs.scannedPdf(File(tmp.root, "scan.pdf"), "HELLO WORLD.")
        val repository = PdfOcrRepository(db.pdfOcrDao())
        // Opening suspends, so it is run to completion here before the scheduler is given the
        // document.
        val doc = kotlinx.coroutines.runBlocking { PdfiumDocumentFactory(app).open(file) }
        val scheduler = DefaultPdfOcrScheduler(app, file.path, doc, repository, PaddleOcrEngineFactory())
        val href = Url("scan.pdf")!!
        val publication = Publication.Builder(
            Manifest(Metadata(), readingOrder = listOf(Link(href, MediaType.PDF))),
            SingleResourceContainer(href, FileResource(file)),
            Publication.ServicesBuilder(
                content = DefaultContentService.createFactory(
                    listOf(PdfOcrResourceContentIterator.Factory(file.path, 1, repository, scheduler)),
                ),
            ),
        ).build()

        // Creation runs in a main-thread coroutine, so it only advances when the main looper is
        // idled below.
        val created = MainScope().async {
            TtsNavigatorFactory(app, publication).createNavigator(
                object : TtsNavigator.Listener { override fun onStopRequested() = Unit }, null, AndroidTtsPreferences(),
            )
        }
        // OCR of the page runs on a worker before the engine starts.
        repeat(30000) {
            // Polls for up to 30000 rounds of 10 ms until creation has made a TextToSpeech
            // instance, idling the looper so the coroutine can resume once OCR ends. After that,
            // the remaining rounds do nothing.
            if (ShadowTextToSpeech.getLastTextToSpeechInstance() == null) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine never initializes by itself, so the test reports success to its
        // listener to let creation go on.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        repeat(2000) { if (!created.isCompleted) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
        // The cast throws if creation produced a failure, so the test fails at this point.
        val navigator = (created.getCompleted() as Try.Success).value

        navigator.play()
        val looper = shadowOf(Looper.getMainLooper())
        // Speech is polled the same way, and trim() makes the check ignore surrounding whitespace.
        repeat(2000) { if (tts.spokenTextList.isEmpty()) { looper.idle(); Thread.sleep(10) } }
        assertEquals("HELLO WORLD.", tts.spokenTextList.first().trim())
        // The navigator is closed before the scheduler and the document it reads through.
        navigator.close()
        scheduler.close()
        doc.close()
    }
}
