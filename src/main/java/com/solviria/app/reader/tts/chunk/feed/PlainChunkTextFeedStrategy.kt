/*
 * Plain-text feeding: start speaks the current utterance as one chunk and returns its text as the
 * seed. Each batch gathers the following utterances into a window with fixed limits of 600
 * characters and 600 words, then marks those units.
 */
package com.solviria.app.reader.tts.chunk.feed

import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy
import com.solviria.app.reader.tts.chunk.TtsContentSession
import org.readium.navigator.media.tts.TtsUtterance

internal class PlainChunkTextFeedStrategy(
    private val contentSession: TtsContentSession,
    private val feedState: ChunkFeedState,
) : ChunkFeedStrategy {

    override suspend fun start(current: TtsUtterance): ChunkFeedStartResult {
        val currentUnit = contentSession.toChunk(current)
        ChunkSessionProxy.speak(currentUnit, true, false)
        return ChunkFeedStartResult(true, currentUnit.content)
    }

    override suspend fun feedBatch(reason: String, initialText: String): ChunkFeedStepResult {
        // With no initial utterance, the collector asks the session for the next one. The seed's
        // length and words count toward the 600 limits, so a long seed leaves less room for new
        // units.
        val window = collectWindow(
            contentSession = contentSession,
            feedState = feedState,
            feedBatchChars = 600,
            feedBatchWords = 600,
            initialUtterance = null,
            initialText = initialText,
        )
        ChunkFeedMarker.markUnits(window.units, false)
        return ChunkFeedStepResult(window.units.size, window.chars, window.words)
    }
}
