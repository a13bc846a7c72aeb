package com.solviria.app.reader.utils.extensions

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.shared.util.tokenizer.TextUnit
import tokenizer.SentenceTokenizer

fun Locator.findLinkForLocator(publication: Publication): Link? {
    val positions = publication.r()
    val allLinks = flattenLinks(publication.z())

    // With no positions or no TOC links, nothing can match.
    if (positions.isEmpty() || allLinks.isEmpty()) return null

    val isPageList = publication.a(org.readium.r2.shared.publication.Publication.Profile.b.d())
    if (isPageList) {
        // The reverse scan returns the last link starting at or before the current page. For
        // example, starts 1, 5, 9 and page 7 give the page-5 link.
        for (link in allLinks.asReversed()) {
            val info = publication.C(link)
            val positions = info?.f()?.d()
            if (!positions.isNullOrEmpty()) {
                try {
                    // Links whose page text is not an integer throw here and are skipped.
                    val startPage = positions[0].substringAfter("page=").toInt()
                    // A missing current page counts as 0.
                    val currentPage = this.f().f() ?: 0
                    if (currentPage >= startPage) {
                        return link
                    }
                } catch (e: Exception) {
                }
            }
        }
        return null
    }

    val index = org.readium.r2.shared.publication.b_2.j(positions, this.e())
    if (index != null) {
        // Walks back to the nearest earlier position whose href is also a TOC link.
        for (i in index downTo 0) {
            val tocHref = positions[i].f().c().i()
            val match = allLinks.firstOrNull { it.f().c().i() == tocHref }
            if (match != null) return match
        }
    }
    return null
}

fun Locator.trimToSentence(language: Language?): Locator {
    // Without text the locator is returned unchanged.
    val text = this.h().e() ?: return this
    val tokenizer = SentenceTokenizer(TextUnit.Sentence, language)
    // Only the first sentence is kept as the highlight. Other fields are copied as-is.
    val range = tokenizer.tokenize(text).firstOrNull() ?: return this
    val sentence = text.slice(range)
    return this.copy(text = this.h().copy(highlight = sentence))
}

private fun flattenLinks(links: List<Link>): List<Link> {
    if (links.isEmpty()) return emptyList()
    // Pre-order traversal, so each parent precedes its children.
    return links.flatMap { link ->
        listOf(link) + flattenLinks(link.d())
    }
}

fun Locator.getChapterTitle(publication: Publication): String {
    // A non-empty value from i() wins over any TOC lookup.
    i()?.takeIf { it.isNotEmpty() }?.let { return it }
    val allLinks = flattenLinks(publication.z())
    val isPageList = publication.a(org.readium.r2.shared.publication.Publication.Profile.b.d())
    if (isPageList) {
        for (link in allLinks.asReversed()) {
            val info = publication.C(link)
            val positions = info?.f()?.d()
            if (!positions.isNullOrEmpty()) {
                try {
                    val startPage = positions[0].substringAfter("page=").toInt()
                    val currentPage = this.f().f() ?: 0
                    if (currentPage >= startPage) {
                        return link.l() ?: ""
                    }
                } catch (e: Exception) {
                }
            }
        }
        return ""
    }

    // A direct href match is tried before scanning back through positions.
    val byHref = org.readium.r2.shared.publication.b_2.b(allLinks, this.e())
    if (byHref != null) {
        return byHref.l() ?: ""
    }

    val positions = publication.r()
    val index = org.readium.r2.shared.publication.b_2.j(positions, this.e())
    if (index != null) {
        for (i in index downTo 0) {
            val tocHref = positions[i].f().c().i()
            val link = allLinks.firstOrNull { it.f().c().i() == tocHref }
            if (link != null) {
                return link.l() ?: ""
            }
        }
    }
    return ""
}

suspend fun Publication.getPositionCfi(locator: Locator?): String? {
    if (locator == null) return null

    if (a(Publication.Profile.b.e())) {
        val resourceIndex = org.readium.r2.shared.publication.txt.b_2.a(locator.f())
        val charOffset = org.readium.r2.shared.publication.txt.b_2.c(locator.f())
        // The value from the resource link is added to the char offset. For example, 1200 + 35
        // gives "1235".
        val reflow = if (resourceIndex != null && charOffset != null) {
            val link = l().d().elementAtOrNull(resourceIndex)
            val resourceLength = link?.i()?.let { org.readium.r2.shared.publication.txt.a_2.b(it) }
            resourceLength?.plus(charOffset)
        } else {
            val progression = locator.f().h()
            val length = org.readium.r2.shared.publication.txt.c_2.a(o())
            // Progression is scaled by total length and truncated. For example, 0.25 × 8000 gives
            // 2000. A missing or zero length gives null.
            if (progression != null && length != null && length > 0) (length * progression).toLong() else null
        }
        return reflow?.toString()
    }

    if (a(Publication.Profile.b.c()) || org.readium.r2.shared.publication.b_2.i(r())) {
        val partialCfi =
            org.readium.r2.shared.publication.html.a_2.c(locator.f())
        val domRangeCfi =
            org.readium.r2.shared.publication.html.a_2.d(locator.f())
        // Both parts are required. If either is blank, the result is null.
        if (!partialCfi.isNullOrBlank() && !domRangeCfi.isNullOrBlank()) return CFIUtil.completeCfi(partialCfi, domRangeCfi)
        return null
    }
    // Other profiles have no position CFI.
    return null
}
