/*
 * Finds the query in each chapter chunk of a TxtDocument, ignoring case, and hands out hits a page
 * at a time through a SearchIterator. Hits come from a lazy sequence over chunk indices, so each
 * page scans only as far as it needs. Each hit becomes a Locator with the chapter's reading-order
 * link, a progression, offsets and up to 30 characters of context on each side.
 */
package org.readium.r2.shared.publication.services.search.text

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.LocatorCollection
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.search.SearchError
import org.readium.r2.shared.publication.services.search.SearchIterator
import org.readium.r2.shared.publication.services.search.SearchService
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.mediatype.MediaType
import textbook.TxtDocument

/**
 * Case-insensitive search over a TXT book's chapters, [pageSize] hits a page.
 */
class TextBookSearchService(
    private val txt: TxtDocument,
    private val readingOrder: List<Link>,
    private val pageSize: Int,
) : SearchService {

    override suspend fun search(query: String): Try<SearchIterator, SearchError> {
        // A query of only whitespace fails instead of matching.
        if (query.isBlank()) return Try.failure(SearchError.Reading("empty query"))
        // One iterator serves every next call, so pages continue where the last one stopped and
        // cannot restart.
        val hits = txt.chunks.indices.asSequence().flatMap { index ->
            val chapter = txt.chunkText(index)
            // Each search starts after the previous match ends, so matches never overlap. For
            // example, "aa" in "aaaa" is found at 0 and 2.
            generateSequence(chapter.indexOf(query, ignoreCase = true).takeIf { it >= 0 }) { prev ->
                chapter.indexOf(query, prev + query.length, ignoreCase = true).takeIf { it >= 0 }
            }.map { at -> locator(index, chapter, at, query.length) }
        }.iterator()
        return Try.success(object : SearchIterator {
            override suspend fun next(): Try<LocatorCollection?, SearchError> {
                // Returns null once no hits remain. A pageSize of 0 or less also yields null at
                // once.
                val page = buildList { while (size < pageSize && hits.hasNext()) add(hits.next()) }
                return Try.success(page.takeIf { it.isNotEmpty() }?.let { LocatorCollection(locators = it) })
            }
        })
    }

    private fun locator(index: Int, chapter: String, at: Int, length: Int): Locator {
        // A chunk with no reading-order link falls back to a fixed book.txt href.
        val link = readingOrder.getOrNull(index)
        // A hit at 50 in a 200-character chapter gets progression 0.25. The coerceAtLeast(1)
        // avoids division by zero. The context is clipped at the chapter's start and end, and the
        // highlight keeps the chapter's own casing.
        return Locator(
            href = link?.href ?: org.readium.r2.shared.util.Url("book.txt")!!,
            mediaType = MediaType.TEXT,
            title = txt.chunks[index].title,
            locations = Locator.Locations(
                progression = at.toDouble() / chapter.length.coerceAtLeast(1),
                // The native page places a hit by its chapter and offset.
                otherLocations = mapOf("resourceIndex" to index, "resourcePosition" to at, "chapterIndex" to index, "charOffsetInChapter" to at),
            ),
            text = Locator.Text(
                before = chapter.substring(maxOf(0, at - 30), at),
                highlight = chapter.substring(at, at + length),
                after = chapter.substring(at + length, minOf(chapter.length, at + length + 30)),
            ),
        )
    }

    /**
     * The reading order comes from the manifest of the service context.
     */
    companion object {
        fun createDefaultFactory(txt: TxtDocument, pageSize: Int): (Publication.Service.Context) -> TextBookSearchService =
            { TextBookSearchService(txt, it.manifest.readingOrder, pageSize) }
    }
}
