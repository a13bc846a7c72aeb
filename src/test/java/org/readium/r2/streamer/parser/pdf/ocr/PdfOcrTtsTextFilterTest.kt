/*
 * Checks that the OCR text filter, given a file's pages, drops a page's number line and the header
 * every page repeats, and maps raw page offsets onto the kept text.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import org.junit.Assert.assertEquals
import org.junit.Test
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity

class PdfOcrTtsTextFilterTest {
    @Test
    fun dropsPageNumbersAndRepeatedHeadersAndMapsOffsets() {
        val pages = (1..3).map { PdfOcrPageEntity("f.pdf", it, "Book Title $it\nBody of page $it.\n- $it -") }
        val result = PdfOcrTtsTextFilter(pages).filter(pages[0])
        assertEquals(listOf("Body of page 1."), result.segments.map { it.text })
        assertEquals(1, result.skippedPageNumberLineCount)
        assertEquals(1, result.skippedRepeatedMarginLineCount)
        // "Book Title 1\n" is 13 chars: offsets inside the body move back by that much.
        assertEquals(2, result.toFilteredOffset(15))
        // An offset inside the dropped header maps to 0, the start of the kept text.
        assertEquals(0, result.toFilteredOffset(5))
    }
}
