// Stand-in for the Readium toolkit's plain-text content iterator (not served): serves the
// paragraphs of one reading order item, the char range its link's properties give.
package org.readium.r2.shared.publication.services.content.iterators

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.PublicationServicesHolder
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.publication.txt.endOffset
import org.readium.r2.shared.publication.txt.startOffset
import org.readium.r2.shared.util.getOrElse
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource

class TextResourceContentIterator(
    private val elements: List<Content.Element>,
    private var index: Int,
) : Content.Iterator {
    private var pending: Content.Element? = null

    override suspend fun hasNext(): Boolean {
        pending = elements.getOrNull(index) ?: return false
        index++
        return true
    }
    /**
     * Called without a preceding hasNext that returned true, or a second time after one, this
     * throws a NullPointerException, whereas Readium's content iterators throw an
     * IllegalStateException.
     */
    override fun next(): Content.Element = pending!!.also { pending = null }
    override suspend fun hasPrevious(): Boolean {
        pending = elements.getOrNull(index - 1) ?: return false
        index--
        return true
    }
    override fun previous(): Content.Element = pending!!.also { pending = null }

    open class Factory<T> : ResourceContentIteratorFactory {
        override suspend fun create(
            manifest: Manifest,
            servicesHolder: PublicationServicesHolder,
            readingOrderIndex: Int,
            resource: Resource,
            mediaType: MediaType,
            locator: Locator,
        ): Content.Iterator? {
            if (!mediaType.matches(MediaType.TEXT)) return null
            val link = manifest.readingOrder.getOrNull(readingOrderIndex) ?: return null
            val text = resource.read().getOrElse { return null }.toString(Charsets.UTF_8)
            val start = (link.properties.startOffset ?: 0L).toInt().coerceIn(0, text.length)
            val end = (link.properties.endOffset ?: text.length.toLong()).toInt().coerceIn(start, text.length)
            val chapter = text.substring(start, end)
            var offset = 0
            val elements = chapter.split('\n').mapNotNull { line ->
                val lineStart = offset
                offset += line.length + 1
                line.trim().takeIf { it.isNotEmpty() }?.let {
                    val loc = locator.copy(text = Locator.Text(highlight = it)).copyWithLocations(
                        progression = lineStart.toDouble() / chapter.length.coerceAtLeast(1),
                        otherLocations = mapOf("resourceIndex" to readingOrderIndex, "resourcePosition" to lineStart),
                    )
                    Content.TextElement(loc, Content.TextElement.Role.Body, listOf(Content.TextElement.Segment(loc, it)))
                }
            }
            val progression = locator.locations.progression ?: 0.0
            val startIndex = elements.indexOfFirst { (it.locator.locations.progression ?: 0.0) >= progression }
                .let { if (it < 0) elements.size else it }
            return TextResourceContentIterator(elements, startIndex)
        }
    }
}
