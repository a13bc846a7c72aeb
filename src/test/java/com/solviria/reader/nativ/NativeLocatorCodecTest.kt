/*
 * Checks that NativeLocatorCodec turns a chapter index and character position into an EPUB CFI
 * locator and back, using a hand-built ParagraphSourceTable with two paragraphs in chapter 0 and
 * no publication. Decoding finds the spine item from the package path, the paragraph from its DOM
 * steps and the text node from its sub-step, then maps the offset to a chapter position. Successes
 * and failures are tallied in the DecodeMetrics the codec is given.
 */
package com.solviria.reader.nativ

import com.solviria.reader.nativ.codec.DecodeOutcome
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.codec.ParagraphSourceTable
import diagnostics.DecodeMetrics
import epub.cfi.ParagraphDomEntry
import epub.cfi.SpineRange
import java.util.TreeMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NativeLocatorCodecTest {

    /**
     * Each entry has one text node at sub-step 1 whose source text starts at offset 0; with an
     * empty rendered-offset table the range case below expects offsets to stay as they are.
     */
    private fun entry(steps: IntArray, start: Int, renderedOffsets: IntArray = intArrayOf()) = ParagraphDomEntry(
        domStepSequence = steps,
        perTextNodeSubSteps = arrayOf(intArrayOf(1)),
        sourceCharOffset = intArrayOf(0),
        paragraphStartPosInChapter = start,
        renderedOffsetBySourceOffset = arrayOf(renderedOffsets),
    )

    /**
     * JUnit builds a new instance for each test, so these counts start at zero in each test.
     */
    private val metrics = DecodeMetrics()
    /**
     * SpineRange index 2 is the one whose package step is /6/6, as spine steps are even and start
     * at 2; the TreeMap keys are the paragraph start positions 0 and 50.
     */
    private val codec = NativeLocatorCodec(
        publication = null,
        sourceTable = ParagraphSourceTable(
            // The second paragraph's source text has a doubled space before offset 4.
            chapterEntries = mapOf(0 to listOf(entry(intArrayOf(4, 2), 0), entry(intArrayOf(4, 4), 50, intArrayOf(0, 1, 2, 3, 3, 4)))),
            chapterPositionIndex = mapOf(0 to TreeMap(mapOf(0 to 0, 50 to 1))),
            spineChapterMap = listOf(SpineRange(2, "OEBPS/c3.xhtml", "c3", 0, 0)),
        ),
        metrics = metrics,
    )

    @Test
    fun encodesAChapterPositionAsACfiLocatorAndDecodesItBack() {
        // Position 65 falls in the paragraph starting at 50, so it encodes as that paragraph's
        // steps /4/4 with offset 65 − 50 = 15.
        val locator = codec.encode(0, 65)!!
        assertEquals(listOf("epubcfi(/6/6[c3]!/4/4:15)"), locator.locations.fragments)
        assertEquals("OEBPS/c3.xhtml", locator.href.toString())
        assertEquals(mapOf("packagePath" to "/6/6[c3]", "partialCfi" to "/4/4:15"), locator.locations.otherLocations)
        assertEquals(0 to 65, codec.decode(locator))
        assertEquals(0 to 65, codec.decode("/6/6[c3]", "/4/4:15"))
        // A text node offset goes through its rendered-offset table; a range decodes to its start.
        assertEquals(0 to 53, codec.decodeCfi("epubcfi(/6/6!/4/4/1:4)"))
        // Offset 7 in paragraph /4/2, which starts at 0, gives position 7; the range's end at /1:9
        // plays no part.
        assertEquals(0 to 7, codec.decodeCfi("epubcfi(/6/6!/4/2,/1:7,/1:9)"))
        // Four decodes above succeeded, and this count shows each of them was recorded.
        assertEquals(4, metrics.count(DecodeOutcome.SUCCESS))
    }

    @Test
    fun unknownPlacesFailToDecode() {
        // Package step /6/8 is spine index 3, which the table has no chapter for.
        assertNull(codec.decodeCfi("epubcfi(/6/8!/4/2:1)"))
        // Paragraph /4/4 has only text node 1, so node 3 cannot be found.
        assertNull(codec.decodeCfi("epubcfi(/6/6!/4/4/3:1)"))
        // Without the epubcfi( ) wrapper the string is not read as a CFI.
        assertNull(codec.decodeCfi("/6/6!/4/2"))
        // Chapter 1 has no paragraph entries, so no locator can be built for it.
        assertNull(codec.encode(1, 0))
        assertEquals(3, metrics.count(DecodeOutcome.TOTAL_FAIL))
    }
}
