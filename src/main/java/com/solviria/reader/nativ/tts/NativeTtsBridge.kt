package com.solviria.reader.nativ.tts

import chunk.TtsChunk
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import metrics.ReaderMetrics
import org.readium.r2.shared.publication.Locator

/**
 * TTS bridge for the native reader.
 *
 *  - [fetchUpcomingText] — resolves the starting Locator; currently returns no chunks
 *  - [highlightPlayingRange] — no-op stub
 *  - [stopHighlight] — no-op stub for symmetry with [highlightPlayingRange]
 */
class NativeTtsBridge(
    private val codec: NativeLocatorCodec,
    private val metrics: ReaderMetrics? = null,
) {
    /**
     * Fetch up to [maxChunks] TTS chunks starting from [from].
     *
     * @param from Current reading position.
     * @param maxChunks Maximum number of chunks to return (default 16).
     * @return Currently always an empty list.
     */
    suspend fun fetchUpcomingText(from: Locator, maxChunks: Int = 16): List<TtsChunk> {
        // A Locator the codec cannot decode yields no chunks.
        val (chapterIndex, charOffset) = codec.decode(from) ?: return emptyList()
        return emptyList()
    }

    /**
     * Highlight the currently-played TTS chunk range. Currently a no-op.
     */
    fun highlightPlayingRange(chunk: TtsChunk) {
    }

    fun stopHighlight() {
    }

    /**
     * When no metrics were given, the failure is not recorded.
     */
    fun recordTtsChunkDecodeFail(chunkId: String) {
        metrics?.recordTtsChunkDecodeFail(chunkId)
    }
}
