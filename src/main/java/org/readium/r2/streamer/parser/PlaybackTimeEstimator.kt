package org.readium.r2.streamer.parser

/**
 * Read-aloud time from a char count: [CHARS_PER_MINUTE] at speed 1.0.
 */
object PlaybackTimeEstimator {
    const val CHARS_PER_MINUTE = 240L

    fun estimateMillis(chars: Long, speed: Double): Long {
        if (chars <= 0 || speed <= 0.0) return 0L
        return (chars * 60_000.0 / CHARS_PER_MINUTE / speed).toLong()
    }
}
