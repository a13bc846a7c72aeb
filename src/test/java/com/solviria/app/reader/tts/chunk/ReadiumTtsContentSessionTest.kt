/*
 * Checks ReadiumTtsContentSession over a parsed TXT book of a heading and two text lines. The
 * session is opened at the start of the first resource, and the test then reads the current
 * utterance, fetches the following ones bounded by count and by total characters, turns utterances
 * into chunks and looks them up again by chunk name. Seeking afterwards is expected to make
 * utterance ids from before the seek no longer resolve.
 */
package com.solviria.app.reader.tts.chunk

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.readium.adapter.txtlegado.document.LegadoTxtDocumentFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.content.iterators.TextResourceContentIterator
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.asset.ContainerAsset
import org.readium.r2.shared.util.data.SingleResourceContainer
import org.readium.r2.shared.util.format.Format
import org.readium.r2.shared.util.format.Specification
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.FileResource
import org.readium.r2.streamer.parser.txt.TxtParser
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** What the remote voice is fed: the book's sentences in order, as chunks keyed by utterance. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReadiumTtsContentSessionTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Same TXT setup as in the other read-aloud tests: writes the file and parses it, and a failed
     * parse throws at the cast.
     */
    private fun open(text: String): Publication = runBlocking {
        val file = File(tmp.root, "book.txt").apply { writeText(text) }
        val asset = ContainerAsset(
            Format(setOf(Specification.Txt), MediaType.TEXT, "txt"),
            SingleResourceContainer(Url("book.txt")!!, FileResource(file)),
        )
        val parser = TxtParser(RuntimeEnvironment.getApplication(), LegadoTxtDocumentFactory(), TextResourceContentIterator.Factory<Any>())
        (parser.parse(asset, null) as Try.Success).value.build()
    }

    @Test
    fun feedsSentencesInOrderWithLineBreaksAtParagraphEnds() = runBlocking {
        val publication = open("Chapter 1 Start\nOne is here. Two is there.\nThree ends it.\n")
        val session = ReadiumTtsContentSession()
        // A locator holding only the href opens at the very start of the text.
        session.open(publication, Locator(publication.readingOrder.first().href, MediaType.TEXT))

        val current = session.getCurrentUtterance()!!
        // The heading line is one utterance, and its chunk ends with the line break of its line.
        assertEquals("Chapter 1 Start\n", session.toChunk(current).content)
        // Reading stops once the text reaches the limit, keeping the utterance that crosses it.
        val next = session.getFollowingUtterances(limit = 5, maxTextChars = 20)
        assertEquals(listOf("One is here.", "Two is there."), next.map { it.text })
        // Only the sentence that ends its line takes a line break.
        assertEquals(listOf("One is here.", "Two is there.\n"), next.map { session.toChunk(it).content })
        // A chunk's name leads back to the same utterance object.
        assertSame(next[1], session.getUtterance(session.toChunk(next[1]).name))

        session.seek(Locator(publication.readingOrder.first().href, MediaType.TEXT))
        // The heading fetched before the seek is no longer found by its id.
        assertNull(session.getUtterance(current.id))
    }
}
