/*
 * Builds the positions list of a text publication from the char offsets stored on its reading
 * order links. Each link gets one locator. The factory gives the publication a service over the
 * same links.
 */
package org.readium.r2.streamer.parser.txt

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.PositionsService
import org.readium.r2.shared.publication.txt.endOffset
import org.readium.r2.shared.publication.txt.startOffset
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * One position per reading order link; total progression from the char offsets.
 */
class TxtPositionsService(private val readingOrder: List<Link>) : PositionsService {

    override suspend fun positionsByReadingOrder(): List<List<Locator>> {
        // The last link's endOffset is taken as the total length and is at least 1, so the
        // division below never divides by zero; an empty reading order also gives 1.
        val total = readingOrder.lastOrNull()?.properties?.endOffset?.coerceAtLeast(1L) ?: 1L
        // Positions are 1-based. totalProgression is startOffset divided by the total, so
        // startOffset 500 of 2000 gives 0.25.
        return readingOrder.mapIndexed { index, link ->
            listOf(
                Locator(
                    href = link.href,
                    mediaType = link.mediaType ?: MediaType.TEXT,
                    title = link.title,
                    locations = Locator.Locations(
                        progression = 0.0,
                        position = index + 1,
                        totalProgression = (link.properties.startOffset ?: 0L).toDouble() / total,
                        otherLocations = mapOf("resourceIndex" to index, "resourcePosition" to 0),
                    ),
                )
            )
        }
    }

    companion object {
        /**
         * The service context is ignored; every created service uses the given links.
         */
        fun createFactory(readingOrder: List<Link>): (Publication.Service.Context) -> TxtPositionsService =
            { TxtPositionsService(readingOrder) }
    }
}
