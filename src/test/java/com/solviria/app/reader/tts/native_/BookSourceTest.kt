/*
 * Checks how BookSource counts chapters and computes progress. ReadBookController.chapterCount is
 * used when nonzero, else the reading-order size with a floor of 1. That count is shared static
 * state, so it is reset to 0 after each test to keep it from reaching other tests.
 */
package com.solviria.app.reader.tts.native_

import app.readbook.ReadBookController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.resource.Resource

class BookSourceTest {
    /**
     * A publication of n reading-order links over an empty container; only the link count can
     * matter here.
     */
    private fun publication(chapters: Int) = Publication(
        Manifest(Metadata(), readingOrder = (1..chapters).map { Link(Url("c$it.xhtml")!!) }),
        object : Container {
            override val entries: Set<Url> = emptySet()
            override fun get(url: Url): Resource? = null
        },
    )

    @After
    fun reset() {
        ReadBookController.chapterCount = 0
    }

    @Test
    fun chapterCountComesFromTheReaderThenTheReadingOrder() {
        ReadBookController.chapterCount = 4
        val source = BookSource.create(publication(2))
        assertEquals(4, source.chapterCount())
        // Indexes are zero-based: with 4 chapters, index 2 has a next chapter and 3 is the last.
        assertTrue(source.hasNextChapter(2))
        assertFalse(source.hasNextChapter(3))
        // Chapter 2 of 4, half read: (2 + 0.5) / 4.
        assertEquals(0.625, source.computeTotalProgression(2, 0.5), 1e-9)

        ReadBookController.chapterCount = 0
        // With the reader's count at 0, the reading order of 2 links is used.
        assertEquals(2, BookSource.create(publication(2)).chapterCount())
        // An empty reading order still counts as 1 chapter.
        assertEquals(1, BookSource.create(publication(0)).chapterCount())
    }
}
