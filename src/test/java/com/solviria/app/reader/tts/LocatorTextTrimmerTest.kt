/*
 * Checks trimLeadingWhitespace on text locators. Leading whitespace of the highlight moves to the
 * end of the before text, and charOffsetInChapter grows by the count of characters moved, while
 * other location keys stay as they were. A blank or already-trimmed highlight comes back as the
 * very same instance.
 */
package com.solviria.app.reader.tts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/** The highlighted sentence starts at its first letter, and its offsets move with it. */
class LocatorTextTrimmerTest {

    /**
     * Fixed before "ab" and after "x" make it visible where the trimmed characters go.
     */
    private fun locator(highlight: String, offsets: Map<String, Any>) = Locator(
        Url("book.txt")!!,
        MediaType.TEXT,
        locations = Locator.Locations(otherLocations = offsets),
        text = Locator.Text(before = "ab", highlight = highlight, after = "x"),
    )

    @Test
    fun leadingSpaceMovesIntoBeforeAndShiftsOffsets() {
        val trimmed = trimLeadingWhitespace(locator("  Hello.", mapOf("charOffsetInChapter" to 10, "other" to 3)))
        assertEquals(Locator.Text(before = "ab  ", highlight = "Hello.", after = "x"), trimmed.text)
        // Two spaces moved: 10 + 2 = 12, while "other" keeps 3.
        assertEquals(mapOf("charOffsetInChapter" to 12, "other" to 3), trimmed.locations.otherLocations)
    }

    @Test
    fun blankOrUntrimmedHighlightIsKept() {
        val blank = locator("   ", mapOf("charOffsetInChapter" to 10))
        // assertSame, not assertEquals: no new locator is built when nothing is trimmed.
        assertSame(blank, trimLeadingWhitespace(blank))
        val clean = locator("Hello.", mapOf("nativeChapterStartPos" to 4))
        assertSame(clean, trimLeadingWhitespace(clean))
    }
}
