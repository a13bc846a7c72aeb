// Stand-in for the Readium TXT extensions (not served): a TXT place as chapter index and char
// offset, and the chapter keys of links, locations and metadata.
package org.readium.r2.shared.publication.txt

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Properties
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.mediatype.MediaType

/** A place in a TXT publication: the reading order item (chapter) and the char offset in it. */
data class TxtDocumentLocator(val chapterIndex: Int, val charOffsetInChapter: Int)

/** The chapter the locations point into: the native reader's chapter index, else the reading order index. */
val Locator.Locations.chapterIndex: Int?
    get() = (otherLocations["chapterIndex"] as? Number)?.toInt() ?: resourceIndex

/** The char offset in the chapter where the located text (or page) ends. */
val Locator.Locations.charEndOffsetInChapter: Int?
    get() = (otherLocations["charEndOffsetInChapter"] as? Number)?.toInt()

/** The chapter index a link carries in its properties. */
val Properties.chapterIndex: Int? get() = (this["chapterIndex"] as? Number)?.toInt()

/** The book's char count, kept by the TXT parser. */
val Metadata.totalWordCount: Long? get() = (otherMetadata["totalWordCount"] as? Number)?.toLong()

/** The TXT place of this locator, or null when it names no chapter of [publication]. */
fun Locator.toTxtDocumentLocator(publication: Publication): TxtDocumentLocator? {
    val chapter = locations.chapterIndex ?: return null
    if (chapter !in publication.readingOrder.indices) return null
    val offset = locations.charOffsetInChapter ?: locations.resourcePosition ?: 0
    return TxtDocumentLocator(chapter, offset)
}

/** The locator of a TXT place, or null when [publication] has no such chapter. */
fun TxtDocumentLocator.toLocator(publication: Publication): Locator? {
    val link = publication.readingOrder.getOrNull(chapterIndex) ?: return null
    val start = link.properties.startOffset ?: 0L
    val end = link.properties.endOffset ?: start
    val total = publication.readingOrder.lastOrNull()?.properties?.endOffset?.coerceAtLeast(1L) ?: 1L
    val length = (end - start).coerceAtLeast(1L)
    return Locator(
        href = link.href,
        mediaType = link.mediaType ?: MediaType.TEXT,
        title = link.title,
        locations = Locator.Locations(
            progression = (charOffsetInChapter / length.toDouble()).coerceIn(0.0, 1.0),
            position = chapterIndex + 1,
            totalProgression = ((start + charOffsetInChapter) / total.toDouble()).coerceIn(0.0, 1.0),
            otherLocations = mapOf(
                "resourceIndex" to chapterIndex,
                "resourcePosition" to charOffsetInChapter,
                "chapterIndex" to chapterIndex,
                "charOffsetInChapter" to charOffsetInChapter,
            ),
        ),
    )
}
