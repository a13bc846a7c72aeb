package metrics

import java.util.concurrent.CopyOnWriteArrayList

/** Records the reader's failures for diagnostics. */
class ReaderMetrics {
    /** Ids of TTS chunks whose locator could not be decoded. */
    val ttsChunkDecodeFails: MutableList<String> = CopyOnWriteArrayList()

    fun recordTtsChunkDecodeFail(chunkId: String) {
        ttsChunkDecodeFails += chunkId
    }
}
