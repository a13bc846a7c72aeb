// Stand-in for the Readium toolkit's StringSearchService (not served): case-insensitive search of
// the text of each reading-order resource (markup dropped), one page of hits a resource.
package org.readium.r2.shared.publication.services.search

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.LocatorCollection
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.mediatype.MediaType

class StringSearchService(private val context: Publication.Service.Context) : SearchService {

    /**
     * Matching here always ignores case and takes no search options, unlike the toolkit's
     * StringSearchService, which applies the case, diacritic and whole-word options it is given.
     */
    override suspend fun search(query: String): Try<SearchIterator, SearchError> {
        if (query.isBlank()) return Try.failure(SearchError.Reading("empty query"))
        val readingOrder = context.manifest.readingOrder
        var index = 0
        return Try.success(object : SearchIterator {
            override suspend fun next(): Try<LocatorCollection?, SearchError> {
                while (index < readingOrder.size) {
                    val link = readingOrder[index++]
                    val bytes = context.container[link.href]?.read()?.getOrNull() ?: continue
                    val text = String(bytes, Charsets.UTF_8).replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()
                    val title = context.manifest.tableOfContents.firstOrNull { it.href.removeFragment() == link.href }?.title ?: link.title
                    val hits = generateSequence(text.indexOf(query, ignoreCase = true).takeIf { it >= 0 }) { prev ->
                        text.indexOf(query, prev + query.length, ignoreCase = true).takeIf { it >= 0 }
                    }.map { at ->
                        Locator(
                            href = link.href, mediaType = link.mediaType ?: MediaType.XHTML, title = title,
                            locations = Locator.Locations(progression = at.toDouble() / text.length),
                            text = Locator.Text(
                                before = text.substring((at - 50).coerceAtLeast(0), at),
                                highlight = text.substring(at, at + query.length),
                                after = text.substring(at + query.length, (at + query.length + 50).coerceAtMost(text.length)),
                            ),
                        )
                    }.toList()
                    if (hits.isNotEmpty()) return Try.success(LocatorCollection(locators = hits))
                }
                return Try.success(null)
            }
        })
    }

    companion object {
        fun createDefaultFactory(): (Publication.Service.Context) -> StringSearchService = { StringSearchService(it) }
    }
}
