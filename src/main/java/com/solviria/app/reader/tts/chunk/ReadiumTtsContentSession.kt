/*
 * Wraps a Readium utterance source, created and opened by open, and caches by id every utterance
 * that a forward read or current-utterance call returns, so later id lookups can find it. Seek and
 * open both clear the cache and reset the counters. The cache keeps insertion order, so trimming
 * drops the earliest remembered entries once size passes 8000. Cache state is logged on reset, on
 * trim and on every 50th remember. Before open, the source is null, reads return empty or null,
 * and nothing is cached.
 */
package com.solviria.app.reader.tts.chunk

import com.zenvivo.customSynthesize.library.chunk.ChunkDescriptor
import logging.Logger
import org.readium.navigator.media.tts.TtsUtteranceSource
import org.readium.navigator.media.tts.TtsUtterance
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.content.hasLineBreakBoundaryAfter

class ReadiumTtsContentSession : TtsContentSession {
    private var source: TtsUtteranceSource? = null
    private val utterances = LinkedHashMap<String, TtsUtterance>()
    /**
     * Counts every remember call, including repeats of an id, so it can exceed the cache size; it
     * also drives the 50-call log sampling.
     */
    private var rememberedCount = 0L
    /**
     * Largest cache size since the last open or seek. It is updated before trimming, so it can
     * reach 8001 even though the cache settles back to 8000.
     */
    private var highWatermark = 0

    override fun toChunk(utterance: TtsUtterance): ChunkDescriptor {
        return ChunkDescriptor(
            utterance.id,
            appendLineBreak(utterance)
        )
    }

    override suspend fun getFollowingUtterances(limit: Int, maxTextChars: Int): List<TtsUtterance> {
        val chunks = source?.readForward(limit, maxTextChars).orEmpty()
        rememberUtterances(chunks)
        return chunks
    }

    override suspend fun getCurrentUtterance(): TtsUtterance? {
        return source?.currentOrNext()?.also { rememberUtterance(it) }
    }

    override fun getUtterance(unitId: String): TtsUtterance? = utterances[unitId]

    override suspend fun seek(locator: Locator) {
        source?.seek(locator)
        // After a seek, lookups for previously read ids return null until those utterances are
        // read again.
        utterances.clear()
        rememberedCount = 0L
        highWatermark = 0
        logCacheState(reason = "seek", removed = 0)
    }

    suspend fun open(publication: Publication, initialLocator: Locator) {
        val openedSource = UtteranceSourceFactory.createUtteranceSource(publication, initialLocator)
        openedSource.open()
        source = openedSource
        utterances.clear()
        rememberedCount = 0L
        highWatermark = 0
        logCacheState(reason = "open", removed = 0)
    }

    private fun rememberUtterances(newUtterances: List<TtsUtterance>) {
        newUtterances.forEach(::rememberUtterance)
    }

    private fun rememberUtterance(utterance: TtsUtterance) {
        // Re-storing an existing id replaces the value but keeps its original insertion position,
        // so it stays first in line for eviction.
        utterances[utterance.id] = utterance
        rememberedCount++
        if (utterances.size > highWatermark) highWatermark = utterances.size
        trimCache()
        // The counter resets on open and seek, so samples log on the 50th, 100th and later
        // remembers after each reset.
        if (rememberedCount % 50L == 0L) {
            logCacheState(reason = "remember_sample", removed = 0)
        }
    }

    // Evicts the oldest cached utterances once the cache grows past 8000 entries.
    private fun trimCache() {
        val targetSize = 8_000
        var removed = 0
        while (utterances.size > targetSize) {
            val key = utterances.keys.firstOrNull() ?: return
            utterances.remove(key)
            removed++
        }
        if (removed > 0) {
            logCacheState(reason = "trim_max", removed = removed)
        }
    }

    private fun logCacheState(reason: String, removed: Int) {
        Logger.log(
            TAG,
            "UTTERANCE_CACHE reason=$reason size=${utterances.size}, removed=$removed, remembered=$rememberedCount, highWatermark=$highWatermark, max=8000"
        )
    }

    private companion object {
        private const val TAG = "ReadiumTtsContentSession"
    }

    // Adds a trailing line break when the utterance ends on a line-break boundary.
    private fun appendLineBreak(utterance: TtsUtterance): String {
        // Skips the append when the text already ends with a line break.
        return if (hasLineBreakBoundaryAfter(utterance.locator) && !utterance.text.endsWith("\n")) {
            "${utterance.text}\n"
        } else {
            utterance.text
        }
    }
}
