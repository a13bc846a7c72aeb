/*
 * Counts from one feed batch; chars and words include the seed text.
 */
package com.solviria.app.reader.tts.chunk.feed

internal data class ChunkFeedStepResult(
    val appended: Int,
    val chars: Int,
    val words: Int,
)
