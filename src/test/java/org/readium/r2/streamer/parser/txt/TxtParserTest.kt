/*
 * Parses a plain-text book through TxtParser with the Legado document factory and checks the
 * publication it gives: its chapters in the reading order and the contents, the text its content
 * service yields from a chapter's position, and that its playback progress adds up. A second test
 * calls the factory's heading check and its fixed-length split directly.
 */
package org.readium.r2.streamer.parser.txt

import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.readium.adapter.txtlegado.document.LegadoTxtDocumentFactory
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.PlaybackProgressService
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.publication.services.content.content
import org.readium.r2.shared.publication.services.content.iterators.TextResourceContentIterator
import org.readium.r2.shared.publication.services.positions
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.asset.ContainerAsset
import org.readium.r2.shared.util.data.SingleResourceContainer
import org.readium.r2.shared.util.format.Format
import org.readium.r2.shared.util.format.Specification
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.FileResource
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TxtParserTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Writes the text to a temporary book.txt and parses it as a single-resource TXT asset; a
     * failed parse is not a Try.Success, so the cast throws and the test fails.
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
    fun opensChaptersServesTheirTextAndMapsProgress() = runBlocking {
        // The text before the first heading becomes an untitled item of its own, so the reading
        // order holds three items but the contents holds only the two headings.
        val pub = open("Foreword line\n第一章 开始\n" + "甲".repeat(100) + "\n第二章 结束\n乙乙乙\n")

        assertEquals(listOf(null, "第一章 开始", "第二章 结束"), pub.readingOrder.map { it.title })
        assertEquals(listOf("第一章 开始", "第二章 结束"), pub.tableOfContents.map { it.title })

        // The texts asserted below show that position 2 is the start of the second chapter.
        val chapter2 = pub.positions()[2]
        val texts = mutableListOf<String>()
        val it = pub.content(chapter2)!!.iterator()
        // Every element must be text, since any other kind fails the cast.
        while (it.hasNext()) texts += (it.next() as Content.TextElement).text
        assertEquals(listOf("第二章 结束", "乙乙乙"), texts)

        val progress = pub.findService(PlaybackProgressService::class)!!
        val total = progress.getTotalDurationMillis(1.0)
        val played = progress.getPlayedMillis(1.0, chapter2)
        // The foreword and chapter one come before this position, so played time is above zero;
        // the equality below then leaves a remainder for chapter two's own text.
        assertTrue(played in 1 until total)
        assertEquals(total, played + progress.getRemainingMillis(1.0, chapter2))
    }

    @Test
    fun chapterDetection() {
        assertTrue(LegadoTxtDocumentFactory.isHeading("  第十二章 风起  "))
        assertTrue(LegadoTxtDocumentFactory.isHeading("Chapter 3 The Road"))
        assertTrue(!LegadoTxtDocumentFactory.isHeading("他说第一章写得很好，但是后面的内容实在太长了，读者们都不太愿意继续看下去了呢。"))
        // Text of PART_LENGTH plus 5 characters with no heading is cut into one full part and a
        // 5-character remainder, both marked as generated.
        val parts = LegadoTxtDocumentFactory.splitChapters("x".repeat(LegadoTxtDocumentFactory.PART_LENGTH + 5))
        assertEquals(listOf(true, true), parts.map { it.isGeneratedWithoutPattern })
        assertEquals(5L, parts[1].endOffset - parts[1].startOffset)
    }
}
