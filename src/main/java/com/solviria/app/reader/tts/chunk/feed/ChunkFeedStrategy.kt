package com.solviria.app.reader.tts.chunk.feed

import com.zenvivo.customSynthesize.library.chunk.ChunkPlaybackBufferEvent
import com.zenvivo.customSynthesize.library.chunk.ChunkSource
import com.zenvivo.customSynthesize.library.chunk.StringPair
import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy
import org.readium.navigator.media.tts.TtsUtterance

/** One way of starting playback at an utterance and feeding the following text in batches. */
internal interface ChunkFeedStrategy {

    suspend fun start(current: TtsUtterance): ChunkFeedStartResult

    suspend fun feedBatch(reason: String, initialText: String): ChunkFeedStepResult

    /** The text to send again for a failed batch from [coveredTextEnd] on; null when none. */
    fun rebuildBatch(originalBatch: ChunkSource, coveredTextEnd: Int, retryCount: Int): StringPair? = null

    /** The speech session's buffer as it stands now. */
    fun bufferSnapshot(): ChunkPlaybackBufferEvent = ChunkSessionProxy.getPlaybackStatus()
}
