/*
 * Checks that TtsHighlightMapper turns a spoken range, reported as a ChunkInfo against an
 * utterance id, into a range inside the sentence and a token locator. The token locator keeps the
 * chapter index and shifts the native chapter start and end by the sentence's chapter position. A
 * stub session serves one sentence, "Hello world.", at positions 100 to 112 of chapter 3.
 */
package com.solviria.app.reader.tts.chunk

import com.zenvivo.customSynthesize.library.chunk.ChunkDescriptor
import com.zenvivo.customSynthesize.library.chunk.ChunkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.readium.navigator.media.tts.TtsUtterance
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

class TtsHighlightMapperTest {
    private val sentence = TtsUtterance(
        "native-3-0", "Hello world.", 0,
        Locator(
            Url("c3.xhtml")!!, MediaType.TEXT,
            locations = Locator.Locations(otherLocations = mapOf("nativeChapterIndex" to 3, "nativeChapterStartPos" to 100, "nativeChapterEndPos" to 112)),
            text = Locator.Text(highlight = "Hello world."),
        ),
        null,
    )

    /**
     * getUtterance returns the sentence only for its own id and null for any other, which gives
     * the unknown-id case below.
     */
    private val session = object : TtsContentSession {
        override fun toChunk(utterance: TtsUtterance) = ChunkDescriptor(utterance.id, utterance.text)
        override suspend fun getCurrentUtterance() = sentence
        override suspend fun getFollowingUtterances(limit: Int, maxTextChars: Int) = emptyList<TtsUtterance>()
        override fun getUtterance(unitId: String) = sentence.takeIf { it.id == unitId }
        override suspend fun seek(locator: Locator) = Unit
    }

    @Test
    fun spokenWordsMapOntoTheNativeChapterText() {
        val mapper = TtsHighlightMapper(session)
        // The end is clamped to the sentence: "world." is 6 until 12, so 106 until 112 in the chapter.
        val world = mapper.mapHighlight(ChunkInfo("native-3-0", 6, 99, "", null, 0))!!
        assertEquals(6 until 12, world.range)
        assertEquals("world.", world.tokenLocator.text.highlight)
        val extras = world.tokenLocator.locations.otherLocations
        // The index stays 3; the start becomes 100 + 6 and the end 100 + 12.
        assertEquals(listOf(3, 106, 112), listOf(extras["nativeChapterIndex"], extras["nativeChapterStartPos"], extras["nativeChapterEndPos"]))

        // An empty range (5 to 5) maps to null, as does an id the session does not know.
        assertNull(mapper.mapHighlight(ChunkInfo("native-3-0", 5, 5, "", null, 0)))
        assertNull(mapper.mapHighlight(ChunkInfo("gone", 0, 5, "", null, 0)))
    }
}
