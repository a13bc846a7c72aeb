/*
 * Runs read-aloud end to end through ChunkSessionProxy against SpeechServiceStub: sentences go in
 * as a batch or through an SSML feed strategy, are synthesized, cached and played, and the player
 * callbacks are recorded as strings in events. Setup points the configuration at the stub through
 * system properties, gives Robolectric's active network the internet capability, registers the
 * callback and starts a synthesis session; teardown stops the session and waits out its consumer
 * before stopping the stub. Tests drive the main looper through await until an expected event
 * shows up, then compare the order of the recorded events.
 */
package com.zenvivo.customSynthesize.library.middleware

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.zenvivo.customSynthesize.library.bean.Utterance
import com.zenvivo.customSynthesize.library.bean.VoiceBean
import com.zenvivo.customSynthesize.library.chunk.ChunkAudioCache
import com.zenvivo.customSynthesize.library.chunk.ChunkDescriptor
import com.zenvivo.customSynthesize.library.chunk.ChunkInfo
import com.zenvivo.customSynthesize.library.chunk.ChunkPlaybackBufferEvent
import com.zenvivo.customSynthesize.library.chunk.ChunkSource
import com.zenvivo.customSynthesize.library.chunk.ConfigArgs
import com.zenvivo.customSynthesize.library.chunk.InputMode
import com.zenvivo.customSynthesize.library.chunk.PacketNavigationResult
import common.PlayerCallback
import environment.ConfigRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.speech.SpeechServiceStub
import java.time.Duration
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.tts.chunk.ChunkTtsRuntimeConfig
import com.solviria.app.reader.tts.chunk.TtsContentSession
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedState
import com.solviria.app.reader.tts.chunk.feed.PlainChunkTextFeedStrategy
import com.solviria.app.reader.tts.chunk.feed.SsmlChunkTextFeedStrategy
import com.solviria.app.reader.tts.chunk.feed.SsmlContext
import kotlinx.coroutines.runBlocking
import org.readium.navigator.media.tts.TtsUtterance
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/** Read-aloud through the session proxy: synthesis on the stand-in, playback on ExoPlayer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChunkPlayerJobTest {
    private val service = SpeechServiceStub()
    /**
     * The callback appends here in arrival order: word:<key>, start:<id>, pause, resume, finish,
     * error:<code> and failed:<code>.
     */
    private val events = mutableListOf<String>()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Buffer, buffering, stop, chunk-start and packet events are not recorded; both failure
     * callbacks log the same failed:<code> form.
     */
    private val callback = object : PlayerCallback {
        override fun onBufferChanged(event: ChunkPlaybackBufferEvent) {}
        override fun onHighlightToken(event: ChunkInfo) { events += "word:${event.chunkKey}" }
        override fun onSpeakBufferingStart() {}
        override fun onSpeakBufferingEnd() {}
        override fun onSpeakResume() { events += "resume" }
        override fun onSpeakPaused() { events += "pause" }
        override fun onSpeakStop() {}
        override fun onSpeakFinish() { events += "finish" }
        override fun onUtteranceStart(utteranceId: String) { events += "start:$utteranceId" }
        override fun onChunkStart(chunkId: String) {}
        override fun onError(code: Int, msg: String, processingUtterance: Utterance?) { events += "error:$code" }
        override fun onChunkFailed(chunkId: String, code: Int, msg: String) { events += "failed:$code" }
        override fun onChunkCycleFailed(failureId: Long, chunkId: String, code: Int, message: String) { events += "failed:$code" }
        override fun onPacketStart(configArgs: ConfigArgs) {}
    }

    @Before
    fun setUp() {
        // Host and port of the stub go in as system properties, cleared again in tearDown so they
        // do not reach other tests.
        System.setProperty(ConfigRegistry.HOST_PROPERTY, "localhost")
        System.setProperty("app.services.tts.port", service.start().toString())
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        // Marks Robolectric's active network as having internet capability.
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        ChunkAudioCache.getInstance().init(app)
        ChunkSessionProxy.setCallback(callback)
        // Starts the session with a default voice; the tests then feed it text.
        ChunkSessionProxy.startSynthesis2(app, VoiceBean())
    }

    @After
    fun tearDown() {
        ChunkSessionProxy.stop()
        // The stopped consumer leaves after its 1 s poll; later tests take chunks themselves.
        Thread.sleep(1_100)
        service.stop()
        System.clearProperty(ConfigRegistry.HOST_PROPERTY)
        System.clearProperty("app.services.tts.port")
    }

    /** Runs the main looper, moving the clock, until [done] holds. */
    private fun await(done: () -> Boolean) {
        // A 15 s wall-clock limit; the failure message lists the events seen so far.
        val until = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out; events=$events", System.currentTimeMillis() < until)
            // Moves the main looper's clock on 20 ms so posted player work runs, then sleeps 5 ms
            // so work on other threads can go on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    @Test
    fun pausedSessionHoldsSkipsToTheNextSentenceAndResumesToTheEnd() {
        val units = listOf(
            ChunkDescriptor("s0", "The old lighthouse keeper climbed the stairs every evening. "),
            ChunkDescriptor("s1", "He lit the lamp and watched the ships pass in the dark."),
        )
        // Paused before the batch comes in, so playback holds once the first sentence starts.
        ChunkSessionProxy.pauseSpeaking()
        ChunkSessionProxy.speakBatch(ChunkSource("b", units, null, null, null, InputMode.PLAIN_TEXT), true, true)
        // The skip plays at once when the next sentence's audio is in (else it waits for it).
        await { "start:s0" in events && ChunkAudioCache.getInstance().findReadyPacket("s1") != null }
        assertTrue(ChunkAudioCache.getInstance().findReadyPacket("s1")!!.filePath.startsWith(app.filesDir.path)) // kept in the app's files

        var result: PacketNavigationResult? = null
        // Skips to the next sentence; the callback receives how the skip went.
        ChunkSessionProxy.playNextTextUnit { result = it }
        await { result != null && "start:s1" in events }
        assertEquals(PacketNavigationResult.PLAYING, result)
        // No word highlights were sent while paused.
        assertTrue(events.none { it.startsWith("word") })

        ChunkSessionProxy.resumeSpeaking()
        // endInput says no more text is coming, so the session finishes after the last sentence.
        ChunkSessionProxy.endInput()
        await { "finish" in events }
        // s0 is reported started though paused, s1 starts on the skip, then resume and finish
        // follow.
        assertEquals(listOf("pause", "start:s0", "start:s1", "resume", "finish"), events.filterNot { it.startsWith("word") })
        // s0 is never highlighted, since it was skipped before playback resumed.
        assertTrue(events.none { it == "word:s0" })
    }

    @Test
    fun aStartWhoseSsmlCannotBeMadeReadsTheWholeWindowAsPlainText() {
        // Three utterances s0–s2 at the same text locator.
        val utterances = listOf(
            "The old lighthouse keeper climbed the stairs every evening. ",
            "He lit the lamp and watched the ships pass in the dark. ",
            "At dawn the keeper put the lamp out and slept.",
        ).mapIndexed { i, text -> TtsUtterance("s$i", text, 0, Locator(Url("c.txt")!!, MediaType.TEXT), null) }
        val session = object : TtsContentSession {
            // next counts the utterances handed out: getCurrentUtterance returns the last one
            // given, and getFollowingUtterances gives up to limit more after it and advances next
            // by how many it gave.
            var next = 1
            // Each utterance becomes a unit with the same id and text.
            override fun toChunk(utterance: TtsUtterance) = ChunkDescriptor(utterance.id, utterance.text)
            override suspend fun getCurrentUtterance() = utterances[next - 1]
            override suspend fun getFollowingUtterances(limit: Int, maxTextChars: Int) = utterances.drop(next).take(limit).also { next += it.size }
            // Looks an utterance up by the unit id it was sent under.
            override fun getUtterance(unitId: String) = utterances.firstOrNull { it.id == unitId }
            // Seeking does nothing here.
            override suspend fun seek(locator: Locator) = Unit
        }
        // The SSML strategy and its plain-text fallback share one feed state.
        val feedState = ChunkFeedState()
        // Without a multi-role repository no SSML is made, so the start falls back to plain text.
        val ssml = SsmlChunkTextFeedStrategy(
            session, null, SsmlContext("b", "en", MultiRolePlanType.SMART, "p"),
            PlainChunkTextFeedStrategy(session, feedState), feedState, "test", ChunkTtsRuntimeConfig(),
        )
        // Starts from s0; with no SSML the plain strategy reads s0 and pulls s1 and s2 from the
        // session.
        runBlocking { ssml.start(utterances[0]) }
        ChunkSessionProxy.endInput()
        await { "finish" in events }
        // All three are started, in order, as plain text.
        assertEquals(listOf("start:s0", "start:s1", "start:s2"), events.filter { it.startsWith("start") })
    }

    @Test
    fun aSentenceAskedForBeforeItsAudioIsInReplacesTheOneBeingRead() {
        val units = listOf(
            ChunkDescriptor("s0", "The old lighthouse keeper climbed the stairs every evening. "),
            ChunkDescriptor("s1", "He lit the lamp and watched the ships pass in the dark."),
        )
        // Not paused this time, so s0 plays as soon as its audio is in.
        ChunkSessionProxy.speakBatch(ChunkSource("b", units, null, null, null, InputMode.PLAIN_TEXT), true, true)
        await { "start:s0" in events }
        // Marks where the events after the jump begin.
        val before = events.size

        // The listener jumps to a sentence not synthesized yet: it is read next, and the old ones are not.
        ChunkSessionProxy.speak(ChunkDescriptor("s2", "At dawn the keeper put the lamp out and slept."), true, true)
        await { "start:s2" in events }
        // After the jump only s2 starts; s1 is never read.
        assertEquals(listOf("start:s2"), events.drop(before).filter { it.startsWith("start") })
    }
}
