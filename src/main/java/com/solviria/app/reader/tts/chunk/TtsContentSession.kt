/*
 * Abstracts utterance access for chunked speech: turning utterances into chunks, reading ahead,
 * looking up by id and seeking. The utterance window returns null unless an implementation
 * overrides it.
 */
package com.solviria.app.reader.tts.chunk

import com.zenvivo.customSynthesize.library.chunk.ChunkDescriptor
import org.readium.navigator.media.tts.TtsUtterance
import org.readium.r2.shared.publication.Locator

interface TtsContentSession {
    fun toChunk(utterance: TtsUtterance): ChunkDescriptor
    suspend fun getCurrentUtterance(): TtsUtterance?
    suspend fun getUtteranceWindow(locator: Locator): ChunkUtteranceWindow? = null
    suspend fun getFollowingUtterances(limit: Int, maxTextChars: Int = Int.MAX_VALUE): List<TtsUtterance>
    fun getUtterance(unitId: String): TtsUtterance?
    suspend fun seek(locator: Locator)
}
