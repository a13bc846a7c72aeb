/*
 * Checks StablePageCountController holding page counts back while the reader interacts and
 * publishing them afterwards, its lookup from a global page to a chapter page, the chapter layout
 * order from ShortBookExactPaginationPolicy, and the sentence ranges from SentenceTokenizer.
 */
package com.solviria.reader.nativ.navigator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.readium.r2.shared.util.tokenizer.TextUnit
import tokenizer.SentenceTokenizer

class StablePageCountControllerTest {

    @Test
    fun countsHeldDuringInteractionThenPublishedAndSeekable() {
        // 10 is the page count an uncounted chapter stands at, as the total of 20 below shows.
        val c = StablePageCountController(10)
        assertTrue(c.recordChapterPages(0, 4, 0.0, true, true))
        c.beginInteraction()
        // During interaction a new count is held back and the total stays at chapter 0's 4.
        assertFalse(c.recordChapterPages(2, 6, 0.0, false, true))
        assertEquals(4, c.totalPages())
        // Ending the interaction publishes the held count.
        assertTrue(c.endInteraction())
        // Chapter 1 has no count yet and stands at the default 10 pages.
        assertEquals(20, c.totalPages())
        // Chapter 0 holds global pages 0–3, chapter 1 pages 4–13 and chapter 2 pages 14–19, so
        // page 15 is page 1 of chapter 2.
        assertEquals(StablePageCountController.SeekTarget(2, 1, 15), c.resolveSeekTarget(15))
        // Page 20 is one past the last page, so there is no target.
        assertEquals(null, c.resolveSeekTarget(20))
    }

    @Test
    fun shortBookOrderSkipsExactChaptersButKeepsCountedNeighbours() {
        // Chapter 4 is left out, while chapter 1, in both sets, stays in the order after the
        // current chapter 2 and its next neighbour 3.
        assertEquals(
            listOf(2, 3, 1, 0),
            ShortBookExactPaginationPolicy.chapterLayoutOrder(5, 2, setOf(1, 4), setOf(1)),
        )
        assertFalse(ShortBookExactPaginationPolicy.isProjectedPageCountEligible(26, 20))
    }

    @Test
    fun sentenceRangesAreInclusiveAndTrimmed() {
        val text = "One two. Three four!  "
        // The ranges are IntRanges, so substring takes them end-inclusive; the trailing spaces
        // fall outside both.
        val ranges = SentenceTokenizer(TextUnit.Sentence, null).tokenize(text)
        assertEquals(listOf("One two.", "Three four!"), ranges.map { text.substring(it) })
    }
}
