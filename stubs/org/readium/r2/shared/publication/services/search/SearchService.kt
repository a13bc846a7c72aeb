// Stand-in for the Readium toolkit's search service interfaces (not served).
package org.readium.r2.shared.publication.services.search

import org.readium.r2.shared.publication.LocatorCollection
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try

sealed class SearchError(val message: String) {
    class Reading(message: String) : SearchError(message)
}

/** Pages of results; null once exhausted. */
interface SearchIterator {
    suspend fun next(): Try<LocatorCollection?, SearchError>
    fun close() {}
}

interface SearchService : Publication.Service {
    suspend fun search(query: String): Try<SearchIterator, SearchError>
}
