package com.solviria.app.reader.tts.chunk

import com.zenvivo.customSynthesize.library.chunk.ChunkDescriptor
import org.readium.navigator.media.tts.b_2
import org.readium.r2.shared.publication.Locator

interface TtsContentSession {
    fun toChunk(utterance: b_2): ChunkDescriptor
    suspend fun getCurrentUtterance(): b_2?
    suspend fun getUtteranceWindow(locator: Locator): ChunkUtteranceWindow? = null
    suspend fun getFollowingUtterances(limit: Int, maxTextChars: Int = Int.MAX_VALUE): List<b_2>
    fun getUtterance(unitId: String): b_2?
    suspend fun seek(locator: Locator)
}
