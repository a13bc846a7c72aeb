/*
 * Shared mutable flag that the window collector sets once utterances run out.
 */
package com.solviria.app.reader.tts.chunk.feed

internal data class ChunkFeedState(
    var reachedEnd: Boolean = false,
)
