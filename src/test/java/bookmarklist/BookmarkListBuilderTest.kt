/*
 * Builds the bookmark list from bookmarks given out of order and checks that they come out grouped
 * under a section per chapter and sorted within it. The result is then fed to BookmarkAdapter to
 * check which positions count as section starts.
 */
package bookmarklist

import org.robolectric.RuntimeEnvironment
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.resource.Resource
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BookmarkListBuilderTest {
    @Test
    fun bookmarksAreOrderedByPlaceAndGroupedUnderTheirChapter() {
        // The publication has an empty manifest and a container with no entries, so the section
        // titles here can only come from the bookmarks' chapter fields.
        val publication = Publication(Manifest(Metadata()), object : Container {
            override val entries: Set<Url> = emptySet()
            override fun get(url: Url): Resource? = null
        })
        // Only the id, chapter name, chapter index and offset vary; every mark uses the first
        // bookmark type.
        fun mark(id: String, chapter: String, index: Int, offset: Int) = ReaderBookmark(
            id, "b", ReaderBookmarkType.values().first(), chapter = chapter, chapterIndex = index, charOffsetInChapter = offset,
        )
        // Input order is chapter 1 first, then chapter 0 at offset 90 before chapter 0 at offset
        // 10.
        val items = BookmarkListBuilder.build(
            RuntimeEnvironment.getApplication(),
            listOf(mark("3", "Two", 1, 5), mark("2", "One", 0, 90), mark("1", "One", 0, 10)), null, publication,
        )
        // Traced: chapter index 0 ("One") comes first, with offset 10 ("1") before offset 90
        // ("2"), then chapter index 1 ("Two") with "3", and each header precedes its items.
        assertEquals(
            listOf("One", "1", "2", "Two", "3"),
            items.map { if (it is BookmarkItem.Section) it.title else (it as BookmarkItem.Item).bookmark.id },
        )
        val adapter = BookmarkAdapter({}, {}).apply { submit(items) }
        // Position 0, the first header, is not reported as a section start, while position 3, the
        // header "Two", is.
        assertFalse(adapter.isSectionStart(0))
        assertTrue(adapter.isSectionStart(3))
    }
}
