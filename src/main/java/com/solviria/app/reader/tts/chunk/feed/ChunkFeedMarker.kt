package com.solviria.app.reader.tts.chunk.feed

import com.zenvivo.customSynthesize.library.chunk.AppendCallback
import com.zenvivo.customSynthesize.library.chunk.ChunkDescriptor
import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy
import logging.Logger

/** Hands fed units to the speech session, after what it is already reading. */
internal object ChunkFeedMarker {
    private const val TAG = "ChunkFeedMarker"

    private val callback = object : AppendCallback {
        override fun onAppended(unitId: String) = Unit
        override fun onSkipped(unitId: String) {
            Logger.debug(TAG, "FEED_APPEND skipped unitId=$unitId")
        }
        override fun onError(unitId: String, code: Int, message: String) {
            Logger.warn(TAG, "FEED_APPEND failed unitId=$unitId, code=$code, message=$message")
        }
    }

    /** With [flush], the queued text goes to the service at once instead of when a batch fills. */
    fun markUnits(units: List<ChunkDescriptor>, flush: Boolean) {
        units.forEach { ChunkSessionProxy.appendTextUnit(it, callback) }
        if (flush && units.isNotEmpty()) ChunkSessionProxy.flush()
    }
}
