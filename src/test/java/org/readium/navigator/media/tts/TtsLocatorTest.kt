package org.readium.navigator.media.tts

import org.junit.Assert.assertEquals
import org.junit.Test
import org.readium.r2.shared.util.Url
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrLocators

/** A word spoken inside an OCR sentence is highlighted at its place on the page. */
class TtsLocatorTest {
    @Test
    fun wordOfAnOcrSentenceKeepsPageOffsetsAndTheWholeSentence() {
        val sentence = PdfOcrLocators.createLocator(
            Url("scan.pdf")!!, 0, null, null, 10, 22, null, null, "A. ", "HELLO WORLD.", null,
        )
        val word = sentence.locatorForRange(6..10)
        val other = word.locations.otherLocations
        assertEquals("WORLD", word.text.highlight)
        assertEquals("A. HELLO ", word.text.before)
        assertEquals(16, other["pdfOcrCharStartInPage"])
        assertEquals(21, other["pdfOcrCharEndInPage"])
        assertEquals(10, other["pdfOcrOriginalSentenceCharStartInPage"])
        assertEquals(22, other["pdfOcrOriginalSentenceCharEndInPage"])
        // A second cut measures from the word, not from the page's text offset.
        assertEquals(17, PdfOcrLocators.charStartInPage(word.locatorForRange(1..2)))
    }
}
