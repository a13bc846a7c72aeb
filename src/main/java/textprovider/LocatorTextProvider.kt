package textprovider

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.txt.chapterIndex
import org.readium.r2.shared.publication.txt.endOffset
import org.readium.r2.shared.publication.txt.startOffset

/** The text a locator points at, read from the publication's own resources. */
object LocatorTextProvider {

    /** The locator's chapter text (a TXT chapter's char range), else its resource's text; null when unreadable. */
    suspend fun textContentByLocator(publication: Publication, locator: Locator): String? {
        val index = locator.locations.chapterIndex
        val link = index?.let { publication.readingOrder.getOrNull(it) }
            ?: publication.linkWithHref(locator.href.removeFragment())
            ?: return locator.text.highlight
        val bytes = publication.container[link.href.removeFragment()]?.read()?.getOrNull() ?: return locator.text.highlight
        val text = String(bytes, Charsets.UTF_8)
        val start = link.properties.startOffset?.toInt()
        val end = link.properties.endOffset?.toInt()
        if (start != null && end != null) return text.substring(start.coerceIn(0, text.length), end.coerceIn(start.coerceIn(0, text.length), text.length))
        return if (link.mediaType?.isHtml == true) text.replace(Regex("<[^>]*>"), " ") else text
    }
}
