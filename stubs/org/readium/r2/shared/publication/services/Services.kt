// Stand-in for the Readium toolkit's positions and playback progress services (not served).
package org.readium.r2.shared.publication.services

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/** The positions of a publication, grouped by reading order item. */
interface PositionsService : Publication.Service {
    suspend fun positionsByReadingOrder(): List<List<Locator>>
    suspend fun positions(): List<Locator> = positionsByReadingOrder().flatten()
}

/** Estimates read-aloud time from a locator. */
interface PlaybackProgressService : Publication.Service {
    suspend fun getPlayedMillis(speed: Double, currentLocator: Locator): Long
    suspend fun getRemainingMillis(speed: Double, currentLocator: Locator): Long
    suspend fun getTotalDurationMillis(speed: Double): Long
}

suspend fun Publication.positionsByReadingOrder(): List<List<Locator>> =
    findService(PositionsService::class)?.positionsByReadingOrder().orEmpty()

suspend fun Publication.positions(): List<Locator> = findService(PositionsService::class)?.positions().orEmpty()

/** The position whose total progression is the last one not past [totalProgression]. */
suspend fun Publication.locateProgression(totalProgression: Double): Locator? {
    val all = positions()
    return all.lastOrNull { (it.locations.totalProgression ?: 0.0) <= totalProgression } ?: all.firstOrNull()
}

/** [locator] when its resource is one of the publication's, else null. */
suspend fun Publication.locate(locator: Locator): Locator? =
    locator.takeIf { linkWithHref(it.href.removeFragment()) != null }
