/*
 * Writes a two-chapter TXT book to a temporary folder, parses it into a Publication, and checks
 * the reader's TXT places on it. These are a position's CFI string, where saved progress is
 * placed, the context around a bookmark taken from the chapter text, and the novel check. Each
 * test parses its own copy through open, so no Publication is shared between tests. The first
 * chapter holds quoted dialogue and the second plain narration, and the novel test tells these two
 * apart.
 */
package com.solviria.app.reader.utils

import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.model.bookmark.BookmarkLocationResolver
import com.solviria.app.reader.utils.extensions.getPositionCfi
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.readium.adapter.txtlegado.document.LegadoTxtDocumentFactory
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.positions
import org.readium.r2.shared.publication.txt.TxtDocumentLocator
import org.readium.r2.shared.publication.txt.startOffset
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

/** The reader's TXT places (progress CFI, saved progress, bookmark context, novel check) on a parsed book. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TxtReaderPlacesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Quoted speech with speaker tags, which the novel check is expected to judge as a novel.
     */
    private val novelChapter = "“你好。”他说。“今天去哪里？”她问。\n“去河边。”\n"
    private val plainChapter = "河水向东流去，两岸都是稻田和村庄。\n"

    private fun open(): Publication = runBlocking {
        // Each chapter is a heading line followed by its text; the tests look up the second
        // chapter by its heading as title and by readingOrder[1].
        val text = "第一章 开始\n$novelChapter" + "第二章 河边\n$plainChapter"
        val file = File(tmp.root, "book.txt").apply { writeText(text) }
        val asset = ContainerAsset(
            Format(setOf(Specification.Txt), MediaType.TEXT, "txt"),
            SingleResourceContainer(Url("book.txt")!!, FileResource(file)),
        )
        // parse returns a Try, and the cast fails the test outright if parsing failed.
        val parser = TxtParser(RuntimeEnvironment.getApplication(), LegadoTxtDocumentFactory(), TextResourceContentIterator.Factory<Any>())
        (parser.parse(asset, null) as Try.Success).value.build()
    }

    @Test
    fun positionCfiAndSavedProgressResolveToTheChapter() = runBlocking {
        val pub = open()
        // The second position, which the CFI check expects to begin the second chapter.
        val second = pub.positions()[1]
        // A TXT position's "CFI" is its global char offset: the chapter's start plus the offset in it.
        assertEquals(pub.readingOrder[1].properties.startOffset.toString(), pub.getPositionCfi(second))

        // Saved progress without href/type is placed by its total progression.
        val saved = LocatorSource.ProgressJson("""{"locations":{"totalProgression":0.9}}""").toLocator(pub)
        // Progress of 0.9 falls in the second chapter, whose position number is 2.
        assertEquals(2, saved?.locations?.position)
        // An empty progress string gives no locator.
        assertNull(LocatorSource.ProgressJson("").toLocator(pub))
    }

    @Test
    fun bookmarkContextIsReadFromTheChapterText() = runBlocking {
        val pub = open()
        val chapter = pub.readingOrder.indexOfFirst { it.title == "第二章 河边" }
        // Offset 7 lies just past the heading line, which is seven characters counting its
        // newline.
        assertEquals(1, BookmarkLocationResolver.findLocation(pub, TxtDocumentLocator(chapter, 7)))

        // Offsets 7 to 9 cover the first two characters after the heading, and those become the
        // highlight. The text before them is the heading with its newline, and the end position
        // comes back as 9.
        val place = BookmarkLocationResolver.resolveLocation(pub, chapter, 7, 9)!!
        assertEquals("河水", place.highlight)
        assertEquals("第二章 河边\n", place.before)
        assertEquals(9, place.endPosition)
        // An offset past the chapter's text has no place.
        assertNull(BookmarkLocationResolver.resolveLocation(pub, chapter, 500, 501))
    }

    @Test
    fun quotedDialogueMakesANovel() = runBlocking {
        val pub = open()
        val positions = pub.positions()
        val novel = BookNovelJudge.judgeFromChapterStart(pub, positions[0])!!
        val plain = BookNovelJudge.judgeFromChapterStart(pub, positions[1])!!
        assertTrue(novel.isNovel)
        assertFalse(plain.isNovel)
    }
}
