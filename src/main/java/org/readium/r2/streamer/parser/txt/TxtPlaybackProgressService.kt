/*
 * Estimates playback time for a TXT publication, treating each reading order link's offset span as
 * its length. A lazy total fills cumulative start offsets per link, and each locator maps to its
 * link's start plus its in-resource position before PlaybackTimeEstimator converts it with the
 * speed.
 */
package org.readium.r2.streamer.parser.txt

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.PlaybackProgressService
import org.readium.r2.shared.publication.txt.endOffset
import org.readium.r2.shared.publication.txt.resourceIndex
import org.readium.r2.shared.publication.txt.resourcePosition
import org.readium.r2.shared.publication.txt.startOffset
import org.readium.r2.streamer.parser.PlaybackTimeEstimator

/**
 * Estimates the playback progress of a TXT publication from the offset range stored in the
 * properties of each reading order link.
 */
public class TxtPlaybackProgressService(
    private val readingOrder: List<Link>,
) : PlaybackProgressService {

    public companion object Factory {

        /**
         * Each context gets a new service over the same reading order.
         */
        public fun createFactory(readingOrder: List<Link>): (Publication.Service.Context) -> TxtPlaybackProgressService = { createService(readingOrder, it) }

        private fun createService(readingOrder: List<Link>, it: Publication.Service.Context): TxtPlaybackProgressService = TxtPlaybackProgressService(readingOrder = readingOrder)

    }

    private val durations: LongArray = LongArray(readingOrder.size)
    /**
     * Entry i holds the summed lengths of the links before i, so the last entry equals the total;
     * size+1 leaves room for it.
     */
    private val offsets: LongArray = LongArray(readingOrder.size + 1)

    // Cache the total duration. Computed internally as it requires calculating all the chapters
    // durations.
    private val totalDuration: Long by lazy {
        readingOrder.indices.fold(0L) { acc, index ->
            val link = readingOrder[index]
            val start = link.properties.startOffset ?: 0L
            val end = link.properties.endOffset ?: 0L
            // Missing offsets count as 0 and spans are at least 1, so links (0,100), (100,250) and
            // one with no offsets give lengths 100, 150 and 1, offsets 0, 100, 250, 251 and a
            // total of 251.
            val duration = (end - start).coerceAtLeast(1L)
            durations[index] = duration
            offsets[index + 1] = offsets[index] + duration
            acc + duration
        }
    }

    override suspend fun getPlayedMillis(speed: Double, currentLocator: Locator): Long {
        val currentPosition = getPosition(currentLocator)
        return PlaybackTimeEstimator.estimateMillis(currentPosition, speed)
    }

    override suspend fun getRemainingMillis(speed: Double, currentLocator: Locator): Long {
        val currentPosition = getPosition(currentLocator)
        val remaining = totalDuration - currentPosition
        return PlaybackTimeEstimator.estimateMillis(remaining, speed)
    }

    override suspend fun getTotalDurationMillis(speed: Double): Long =
        PlaybackTimeEstimator.estimateMillis(totalDuration, speed)

    private fun getPosition(currentLocator: Locator): Long {
        // The offsets are only filled once the total duration is computed.
        totalDuration
        // A locator without index or position counts as index 0, position 0; an index outside
        // offsets starts at 0, and index 1 with position 30 gives 130 in the example above.
        val resourceIndex = currentLocator.locations.resourceIndex ?: 0
        val resourcePosition = currentLocator.locations.resourcePosition ?: 0
        val startOffset = offsets.getOrNull(resourceIndex) ?: 0L
        return startOffset + resourcePosition
    }

}
