/*
 * Maps a reading position back to the table of contents, and turns it into a position string. The
 * TOC is flattened depth-first. For PDFs, entries are scanned from last to first by their page=
 * fragment. For other formats, the search walks the reading order backwards to the nearest
 * resource that a TOC entry points to. Separate helpers shorten a highlight to its first sentence,
 * and give a character offset for TXT or a full CFI for EPUB and HTML.
 */
package com.solviria.app.reader.utils.extensions

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.shared.util.tokenizer.TextUnit
import tokenizer.SentenceTokenizer
import org.readium.r2.shared.publication.allAreHtml
import org.readium.r2.shared.publication.firstWithHref
import org.readium.r2.shared.publication.html.packagePath
import org.readium.r2.shared.publication.html.partialCfi
import org.readium.r2.shared.publication.indexOfFirstWithHref
import org.readium.r2.shared.publication.txt.resourceIndex
import org.readium.r2.shared.publication.txt.resourcePosition
import org.readium.r2.shared.publication.txt.startOffset
import org.readium.r2.shared.publication.txt.totalWordCount

fun Locator.findLinkForLocator(publication: Publication): Link? {
    val positions = publication.readingOrder
    val allLinks = flattenLinks(publication.tableOfContents)

    // An empty reading order or an empty TOC means nothing can match, so the result is null even
    // for PDFs.
    if (positions.isEmpty() || allLinks.isEmpty()) return null

    val isPageList = publication.conformsTo(org.readium.r2.shared.publication.Publication.Profile.PDF)
    if (isPageList) {
        // Scanning in reverse picks the last entry whose start page is at or before the position.
        // For starts 1, 5, 9 and position 7, the order [9, 5, 1] skips 9 and returns the page-5
        // entry.
        for (link in allLinks.asReversed()) {
            val info = publication.locatorFromLink(link)
            val positions = info?.locations?.fragments
            if (!positions.isNullOrEmpty()) {
                try {
                    // toInt throws on a non-numeric page value; the empty catch then skips that
                    // entry.
                    val startPage = positions[0].substringAfter("page=").toInt()
                    // A missing position counts as 0, so only entries starting at page 0 or below
                    // can match.
                    val currentPage = this.locations.position ?: 0
                    if (currentPage >= startPage) {
                        return link
                    }
                } catch (e: Exception) {
                }
            }
        }
        return null
    }

    val index = positions.indexOfFirstWithHref(this.href)
    if (index != null) {
        // Stepping back lets a resource with no TOC entry of its own inherit the nearest earlier
        // chapter. Fragments are stripped on both sides so that anchored TOC hrefs still match.
        for (i in index downTo 0) {
            val tocHref = positions[i].href.removeFragment()
            val match = allLinks.firstOrNull { it.href.removeFragment() == tocHref }
            if (match != null) return match
        }
    }
    return null
}

fun Locator.trimToSentence(language: Language?): Locator {
    val text = this.text.highlight ?: return this
    val tokenizer = SentenceTokenizer(TextUnit.Sentence, language)
    // With no highlight or no sentence, the locator comes back unchanged; otherwise only the
    // highlight text is replaced.
    val range = tokenizer.tokenize(text).firstOrNull() ?: return this
    val sentence = text.slice(range)
    return this.copy(text = this.text.copy(highlight = sentence))
}

/**
 * Pre-order: each parent comes before its children, so the reversed scans see children before
 * their parent.
 */
private fun flattenLinks(links: List<Link>): List<Link> {
    if (links.isEmpty()) return emptyList()
    return links.flatMap { link ->
        listOf(link) + flattenLinks(link.children)
    }
}

fun Locator.getChapterTitle(publication: Publication): String {
    // A non-empty title already on the locator wins over any TOC lookup.
    title?.takeIf { it.isNotEmpty() }?.let { return it }
    val allLinks = flattenLinks(publication.tableOfContents)
    val isPageList = publication.conformsTo(org.readium.r2.shared.publication.Publication.Profile.PDF)
    if (isPageList) {
        for (link in allLinks.asReversed()) {
            val info = publication.locatorFromLink(link)
            val positions = info?.locations?.fragments
            if (!positions.isNullOrEmpty()) {
                try {
                    val startPage = positions[0].substringAfter("page=").toInt()
                    val currentPage = this.locations.position ?: 0
                    if (currentPage >= startPage) {
                        return link.title ?: ""
                    }
                } catch (e: Exception) {
                }
            }
        }
        return ""
    }

    // An exact href match in the flattened TOC is tried before walking back through the reading
    // order.
    val byHref = allLinks.firstWithHref(this.href)
    if (byHref != null) {
        return byHref.title ?: ""
    }

    val positions = publication.readingOrder
    val index = positions.indexOfFirstWithHref(this.href)
    if (index != null) {
        for (i in index downTo 0) {
            val tocHref = positions[i].href.removeFragment()
            val link = allLinks.firstOrNull { it.href.removeFragment() == tocHref }
            if (link != null) {
                return link.title ?: ""
            }
        }
    }
    return ""
}

suspend fun Publication.getPositionCfi(locator: Locator?): String? {
    if (locator == null) return null

    if (conformsTo(Publication.Profile.TXT)) {
        val resourceIndex = locator.locations.resourceIndex
        val charOffset = locator.locations.resourcePosition
        // The absolute offset is the resource's startOffset plus the in-resource position. For
        // example, 1200 and 35 give "1235"; a missing startOffset gives null.
        val reflow = if (resourceIndex != null && charOffset != null) {
            val link = readingOrder.elementAtOrNull(resourceIndex)
            val resourceLength = link?.properties?.startOffset
            resourceLength?.plus(charOffset)
        } else {
            val progression = locator.locations.totalProgression
            val length = metadata.totalWordCount
            // Without resource coordinates, progression scales the total word count, so 0.25 of
            // 8000 gives "2000". A zero or missing count gives null.
            if (progression != null && length != null && length > 0) (length * progression).toLong() else null
        }
        return reflow?.toString()
    }

    if (conformsTo(Publication.Profile.EPUB) || readingOrder.allAreHtml) {
        val partialCfi =
            locator.locations.packagePath
        val domRangeCfi =
            locator.locations.partialCfi
        // The package path and the in-document partial CFI are both required and are joined by
        // completeCfi; if either is blank, the result is null.
        if (!partialCfi.isNullOrBlank() && !domRangeCfi.isNullOrBlank()) return CFIUtil.completeCfi(partialCfi, domRangeCfi)
        return null
    }
    // Any other profile has no position string.
    return null
}
