// Stand-in for the Readium toolkit's search service interfaces (not served).
package org.readium.r2.shared.publication.services.search

import org.readium.r2.shared.publication.LocatorCollection
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try

sealed class SearchError(val message: String) {
    class Reading(message: String) : SearchError(message)
    class Engine(val cause: Error) : SearchError(cause.message)
}

/** Pages of results; null once exhausted. */
interface SearchIterator {
    /** Results found so far, null when unknown. */
    val resultCount: Int? get() = null
    suspend fun next(): Try<LocatorCollection?, SearchError>
    fun close() {}
}

interface SearchService : Publication.Service {
    data class Options(
        val caseSensitive: Boolean? = null,
        val diacriticSensitive: Boolean? = null,
        val wholeWord: Boolean? = null,
    )

    /** The options this engine supports by default. */
    val options: Options get() = Options()

    suspend fun search(query: String): Try<SearchIterator, SearchError> = Try.success(search(query, options))

    /** An engine implements one of the two; this one throws what the other fails with. */
    suspend fun search(query: String, options: Options): SearchIterator =
        search(query).fold({ it }, { throw IllegalStateException(it.message) })
}
