/*
 * Checks that CloneVoiceItemsFlow turns each upstream list of cloned voices into exactly one list
 * of voice items and keeps only the clones in the NORMAL state.
 */
package com.solviria.app.reader.page.multirole

import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.api.model.VoiceState
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CloneVoiceItemsFlowTest {
    /**
     * Builds a clone whose TTS id and name derive from the id, always with the "en-US" tag.
     */
    private fun voice(id: String, state: VoiceState) = CloneVoice(id, "tts-$id", "Voice $id", "en-US", state)

    @Test
    fun onlyFinishedClonesBecomeVoiceItems_oneListPerUpstreamList() = runBlocking {
        val lists = CloneVoiceItemsFlow(
            flowOf(
                listOf(voice("a", VoiceState.NORMAL), voice("b", VoiceState.CLONING), voice("c", VoiceState.FAILED)),
                listOf(voice("b", VoiceState.CLONING)),
            ),
        ).toList()

        // From a, b and c only NORMAL "a" is kept; the second list, holding only a CLONING clone,
        // still yields an empty list rather than being skipped.
        assertEquals(listOf(listOf("a"), emptyList<String>()), lists.map { items -> items.map { it.voiceId } })
        // The item's locale is built from the "en-US" tag, so its language is "en".
        assertEquals("en", lists[0][0].locale.language)
    }
}
