package com.solviria.app.reader.tts.chunk.feed

import com.zenvivo.customSynthesize.library.chunk.ChunkSource
import com.zenvivo.customSynthesize.library.chunk.StringPair
import logging.Logger

/**
 * Rebuilds a failed SSML batch from the text its received audio already covers. The markup
 * can't be cut at an arbitrary offset, so the rest is sent as its plain text.
 */
internal object ChunkRebatcher {
    fun rebuild(batch: ChunkSource, coveredTextEnd: Int, tag: String): StringPair? {
        val rest = batch.text.substring(coveredTextEnd.coerceIn(0, batch.text.length))
        Logger.d(tag, "SSML_RETRY rebuild batchId=${batch.id}, coveredTextEnd=$coveredTextEnd, restLen=${rest.length}")
        return rest.takeIf { it.isNotBlank() }?.let { StringPair(it, it) }
    }
}
