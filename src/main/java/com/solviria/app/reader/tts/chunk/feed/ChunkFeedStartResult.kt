/*
 * Result of starting a feed: whether to keep feeding, plus optional seed text.
 */
package com.solviria.app.reader.tts.chunk.feed

internal data class ChunkFeedStartResult(
    val shouldFeedAfterStart: Boolean,
    val feedSeedText: String = "",
)
