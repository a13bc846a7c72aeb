/*
 * Builds a three-chapter plain-text Publication over a temporary file and runs NativeSearchService
 * over it, checking that hits come back chapter by chapter with offsets, chapter indexes, context
 * text and titles. TextExtractor reads each chapter's text through the BookChapter byte ranges,
 * and the lambda passed to create gives each hit its chapter title.
 */
package com.solviria.reader.nativ

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.navigator.InitialChapterTextProvider
import com.solviria.reader.nativ.search.NativeSearchService
import com.solviria.reader.nativ.search.TextExtractor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.SingleResourceContainer
import org.readium.r2.shared.util.resource.FileResource

class NativeSearchServiceTest {

    @Test
    fun searchesTheBookTextAndGivesLocatorsOfTheHits() = runBlocking {
        val one = "Chapter 1\nThe cat sat.\n"
        val two = "Chapter 2\nNo pets here.\n"
        val three = "Chapter 3\nA CAT and a cat.\n"
        val file = File.createTempFile("book", ".txt").apply { deleteOnExit(); writeText(one + two + three) }
        // The text is ASCII, so each chapter's character length is also its byte length and can
        // serve as a byte offset into the file.
        val b1 = one.length.toLong()
        val b2 = b1 + two.length
        // The last chapter has no end, so it runs to the end of the file.
        val chapters = listOf(
            BookChapter(title = "Chapter 1", start = 0, end = b1),
            BookChapter(title = "Chapter 2", start = b1, end = b2),
            BookChapter(title = "Chapter 3", start = b2, end = null),
        )
        val href = Url("book.txt")!!
        val publication = Publication(Manifest(Metadata()), SingleResourceContainer(href, FileResource(file)))
        val extractor = TextExtractor(publication, InitialChapterTextProvider(chapters, Book(bookUrl = file.path)))
        // The title lambda takes a chapter index; href is the link the locators carry.
        val service = NativeSearchService.create(extractor, { chapters[it].title }, href)

        // In this test next() yields hits a chapter at a time.
        val hits = service.search("cat", service.options)
        // Chapter 2 has no match and is passed over within the same call.
        val first = hits.next().getOrNull()!!.locators
        // Chapter 1 holds one match, "cat" in "The cat sat.".
        assertEquals(1, first.size)
        val third = hits.next().getOrNull()!!.locators
        // Offsets count from the start of the text after the title line: in "\nA CAT and a cat.\n"
        // the matches start at 3 and 13, case ignored.
        assertEquals(listOf(3, 13), third.map { it.locations.otherLocations["charOffsetInChapter"] })
        assertEquals(listOf(2, 2), third.map { it.locations.otherLocations["chapterIndex"] })
        // The title line is cut off and newlines become '\r'.
        assertEquals(Triple("\rA ", "CAT", " and a cat.\r"), third[0].text.let { Triple(it.before, it.highlight, it.after) })
        assertEquals("Chapter 3", third[0].title)
        assertEquals(href, third[0].href)
        // The count covers the hits seen so far: 1 in chapter 1 plus 2 in chapter 3.
        assertEquals(3, hits.resultCount)
        // After the last chapter with a hit, next() yields no result.
        assertNull(hits.next().getOrNull())
    }
}
