/*
 * Checks how CfiRelations compares saved highlights with a selected EPUB CFI range: grouping by
 * comparison result, counting and collecting by style, and merging the selection with intersecting
 * ranges.
 */
package com.solviria.app.reader.page.note

import app.reader.highlight.Highlight
import com.solviria.app.reader.page.note.enums.HighlightStyle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.shared.util.cfi.CFIUtil.CfiCompareResult
import org.readium.r2.shared.util.mediatype.MediaType

class CfiRelationsTest {
    /**
     * Fails the test with a null-pointer error if the CFI does not parse.
     */
    private fun cfi(s: String) = CFIUtil.parse(s)!!

    /**
     * The highlight's CFI string and its parsed form always match; the other fields are fixed
     * placeholders.
     */
    private fun highlight(id: String, cfi: String, style: HighlightStyle) = Highlight(
        "", id, "book", cfi, "text", "", style, false, 0, 0, null, cfi(cfi),
        Locator(Url("c.xhtml")!!, MediaType.XHTML),
    )

    @Test
    fun groupsBySpineAndStyleAndMergesIntersectingRanges() {
        val selected = cfi("epubcfi(/6/4!/4/2,/1:5,/1:20)")
        val under = highlight("u", "epubcfi(/6/4!/4/2,/1:10,/1:30)", HighlightStyle.UNDERLINE)
        val note = highlight("n", "epubcfi(/6/4!/4/2,/1:5,/1:20)", HighlightStyle.NOTE)
        val otherSpine = highlight("o", "epubcfi(/6/6!/4/2,/1:5,/1:20)", HighlightStyle.NOTE)

        // The selection covers offsets 5..20, so the underline (10..30) intersects it and the note
        // (5..20) equals it. The note under spine step /6/6 adds no key, which is why only two
        // keys are expected.
        val grouped = CfiRelations.groupByResult(selected, listOf(under), listOf(note, otherSpine))

        assertEquals(setOf(CfiCompareResult.INTERSECT, CfiCompareResult.EQUAL), grouped.keys)
        assertEquals(1, CfiRelations.countByResultAndStyle(grouped, CfiCompareResult.EQUAL, HighlightStyle.NOTE))
        assertEquals(0, CfiRelations.countByResultAndStyle(grouped, CfiCompareResult.EQUAL, HighlightStyle.UNDERLINE))
        // Collects the UNDERLINE-style highlights under every result that intersecting() covers,
        // which here is only "u".
        val underlines = CfiRelations.collectByStyle(grouped, CfiCompareResult.intersecting(), HighlightStyle.UNDERLINE)
        assertEquals(listOf("u"), underlines.map { it.target.highlightId })

        val merged = CfiRelations.mergeSelections(selected, emptyList(), underlines.map { it.target.parsedCfi })
        // Merging 5..20 with 10..30 spans from the lower start to the higher end, giving 5..30
        // under the same element path.
        assertEquals("epubcfi(/6/4!/4/2,/1:5,/1:30)", merged?.toCompleteCfi())
    }
}
