package com.solviria.app.reader.tts

import com.solviria.app.reader.tts.TtsPlaybackMode.REMOTE_CHUNK
import com.solviria.app.reader.tts.TtsPlaybackMode.REMOTE_LEGACY
import com.solviria.app.reader.tts.TtsPlaybackMode.SYSTEM
import org.junit.Assert.assertEquals
import org.junit.Test

/** Which path reads aloud: a chosen multi-role plan, else the voice's kind and the chunk switches. */
class TtsPlaybackModeSelectorTest {
    private val selector = TtsPlaybackModeSelector()

    @Test
    fun aPlanAlwaysChunksADeviceVoiceUsesTheDeviceAndARemoteVoiceChunksOnlyWhereBothSidesCan() {
        // (plan chosen, remote voice, chunks here, chunks at the server) -> path
        val cases = mapOf(
            listOf(true, false, false, false) to REMOTE_CHUNK,
            listOf(false, false, true, true) to SYSTEM,
            listOf(false, true, false, true) to REMOTE_LEGACY,
            listOf(false, true, true, false) to REMOTE_LEGACY,
            listOf(false, true, true, true) to REMOTE_CHUNK,
        )
        for ((flags, mode) in cases) assertEquals(flags.toString(), mode, selector.selectPlaybackMode(flags[0], flags[1], flags[2], flags[3]))
    }
}
