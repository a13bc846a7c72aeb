/*
 * Searches chapter texts one at a time for a query, ignoring case, and returns the hits through a
 * Readium search iterator. Each call to next moves a chapter cursor forward and asks the
 * TextExtractor for that chapter's text. It returns the locators of every match in the next
 * chapter that has any, and a null text ends the search. Each locator carries the href from
 * hrefProvider, an optional chapter title, character offsets, a progression fraction and
 * surrounding context. The cursor, running count and closed flag live in each iterator, so every
 * search call starts again from chapter 0.
 */
package com.solviria.reader.nativ.search

import java.text.CharacterIterator
import java.text.StringCharacterIterator
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.LocatorCollection
import org.readium.r2.shared.publication.services.search.SearchError
import org.readium.r2.shared.publication.services.search.SearchIterator
import org.readium.r2.shared.publication.services.search.SearchService
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * Search engine backed by [TextExtractor].
 *
 * Iterates over chapter texts and matches case-insensitively.
 * Results are returned as [LocatorCollection] objects.
 */
class NativeSearchService(
    private val textExtractor: TextExtractor,
    private val chapterTitleProvider: ChapterTitleProvider? = null,
    private val hrefProvider: (Int) -> Url,
    private val mediaType: MediaType = MediaType.XHTML,
) : SearchService {

    fun interface ChapterTitleProvider {
        fun titleOf(chapterIndex: Int): String?
    }

    override val options: SearchService.Options = SearchService.Options(false, false, false)

    override suspend fun search(query: String, options: SearchService.Options): SearchIterator {
        return NativeSearchIterator(query)
    }

    private inner class NativeSearchIterator(private val query: String) : SearchIterator {

        /**
         * Starts at -1 so that the first increment in next reads chapter 0.
         */
        private var chapterCursor = -1
        /**
         * Sum of the matches in all chapters returned so far; no chapter is counted twice because
         * the cursor only moves forward.
         */
        override var resultCount: Int = 0
            private set
        private var closed = false

        override suspend fun next(): Try<LocatorCollection?, SearchError> {
            // After close, next reports the end of results without reading more text.
            if (closed) return Try.success(null)
            return try {
                var locators: List<Locator>
                // Chapters without matches are skipped inside one call, so a returned collection
                // is never empty.
                do {
                    coroutineContext.ensureActive()
                    chapterCursor++
                    val text = textExtractor.extractText(chapterCursor)
                        ?: return Try.success(null)
                    locators = findMatches(chapterCursor, text)
                    resultCount = resultCount + locators.size
                    // No match in this chapter: move on to the next one.
                } while (locators.isEmpty())
                Try.success(LocatorCollection(locators = locators))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Try.failure(SearchError.Engine(ThrowableError(e)))
            }
        }

        override fun close() { closed = true }

        private fun findMatches(chapterIndex: Int, content: String): List<Locator> {
            if (content.isEmpty() || query.isEmpty()) return emptyList()
            val results = mutableListOf<Locator>()
            val chapterTitle = chapterTitleProvider?.titleOf(chapterIndex)
            val href: Url = hrefProvider(chapterIndex) ?: Url("content.xhtml")!!
            var offset = 0
            while (true) {
                // Matching starts at offset, which is moved past each whole match, so hits never
                // overlap: "aa" in "aaaa" is found at 0 and 2, not at 1 or 3.
                val idx = content.indexOf(query, offset, ignoreCase = true)
                if (idx < 0) break
                // Progression is the match start over the chapter length: a match at index 50 in a
                // 200-character chapter gives 0.25.
                val locator = Locator(
                    href = href,
                    mediaType = mediaType,
                    title = chapterTitle,
                    locations = Locator.Locations(
                        progression = if (content.isNotEmpty()) idx.toDouble() / content.length.toDouble() else 0.0,
                        otherLocations = mapOf(
                            "chapterIndex" to chapterIndex,
                            "charOffsetInChapter" to idx,
                            "charEndOffsetInChapter" to (idx + query.length),
                        ),
                    ),
                    text = contextAround(content, idx, idx + query.length),
                )
                results += locator
                offset = idx + query.length
            }
            return results
        }

        /**
         * Builds the snippet with up to SNIPPET_LENGTH characters before start and after end. The
         * before part is collected by walking backwards and prepending. The after part comes from
         * setting the index to end-1 and calling next, which yields the character at end. A match
         * at index 0 or at the text's end gets an empty before or after.
         */
        private fun contextAround(text: String, start: Int, end: Int): Locator.Text {
            val iter = StringCharacterIterator(text)
            iter.setIndex(start)
            var before = ""
            var ch = iter.previous()
            var b = SNIPPET_LENGTH
            while (ch != CharacterIterator.DONE && b > 0) { before = "$ch$before"; ch = iter.previous(); b-- }
            var after = ""
            iter.setIndex(end - 1)
            ch = iter.next()
            var a = SNIPPET_LENGTH
            while (ch != CharacterIterator.DONE && a > 0) { after += ch; ch = iter.next(); a-- }
            return Locator.Text(before = before, highlight = text.substring(start, end), after = after)
        }
    }

    companion object {
        private const val SNIPPET_LENGTH = 100

        /**
         * Every chapter's locators share the one singleHref.
         */
        fun create(
            extractor: TextExtractor,
            titleProvider: ChapterTitleProvider?,
            singleHref: Url,
        ) = NativeSearchService(
            textExtractor = extractor,
            chapterTitleProvider = titleProvider,
            hrefProvider = { singleHref },
            mediaType = MediaType.XHTML,
        )
    }
}
