/*
 * Runs the chunk pipeline against SpeechServiceStub: a three-sentence paragraph is queued with
 * ChunkSendTextManager, synthesized by ChunkPlaybackController and checked against
 * ChunkAudioCache. Before each test the port the stub returns from start() goes into AppSettings,
 * and the cache and manager singletons are cleared so each test starts empty. The stub counts
 * synthesis requests and can cut a connection, which the replay and retry tests use.
 */
package com.zenvivo.customSynthesize.library.chunk

import com.zenvivo.customSynthesize.library.bean.VoiceBean
import config.AppSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.speech.SpeechServiceStub
import java.io.File

/** The speech library against the speech service stand-in on localhost. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SpeechServiceJobsTest {
    private val service = SpeechServiceStub()
    private val manager = ChunkSendTextManager.getInstance()
    /**
     * Sentences end with a space except the last; the packets are expected to cover them trimmed.
     */
    private val paragraph = listOf("The rain had stopped. ", "A bird sang on the wall. ", "Then it flew away.")

    @Before
    fun setUp() {
        AppSettings.getInstance().setIp("localhost")
        AppSettings.getInstance().setPort(service.start())
        ChunkAudioCache.getInstance().init(RuntimeEnvironment.getApplication())
        ChunkAudioCache.getInstance().clearCache()
        manager.reset()
    }

    @After
    fun tearDown() = service.stop()

    /**
     * Appends the sentences as units named by the prefix and index, then flush makes the chunk
     * that takeChunk hands back.
     */
    private fun queueParagraph(prefix: String): SynthesisChunk {
        manager.appendUnits(paragraph.mapIndexed { i, text -> ChunkDescriptor("$prefix$i", text) }, false, VoiceBean())
        manager.flush(VoiceBean())
        return manager.takeChunk()!!
    }

    /**
     * Collects packets and error codes from the callbacks; the tests read them right after start
     * returns.
     */
    private fun synthesize(chunk: SynthesisChunk, errors: MutableList<Int> = mutableListOf()): List<AudioPacket> {
        val packets = mutableListOf<AudioPacket>()
        ChunkPlaybackController().start(chunk, { _, packet -> packets += packet }, { _, code, _ -> errors += code }, null)
        return packets
    }

    @Test
    fun paragraphComesBackAsOrderedChunksWithTheRangesTheySpeak() {
        val chunk = queueParagraph("p")
        val packets = synthesize(chunk)

        // One packet per sentence, numbered in order.
        assertEquals(listOf(1, 2, 3), packets.map { it.order })
        val text = paragraph.joinToString("")
        // Each packet's start and end index the joined paragraph text and cover one sentence
        // without its trailing space.
        assertEquals(paragraph.map { it.trim() }, packets.map { text.substring(it.start, it.end) })
        // Each file is bigger than a 44-byte WAV header and has a positive duration.
        assertTrue(packets.all { File(it.filePath).length() > 44 && it.duration > 0 })
        assertEquals(ChunkState.READY, chunk.state)
        // A unit's ready packet leads back to the same unit through its start offset.
        assertEquals("p1", ChunkAudioCache.getInstance().findReadyPacket("p1")!!.let {
            ChunkAudioCache.getInstance().findUnitAt(chunk.sourceId, it.start)!!.unitId
        })
    }

    @Test
    fun replayedChunkIsServedFromTheCacheWithoutAskingTheService() {
        synthesize(queueParagraph("c"))
        assertEquals(1, service.synthesisRequests.get())

        // c1 already has ready audio, so appending it adds nothing and flush makes no chunk.
        assertFalse(manager.appendUnit(ChunkDescriptor("c1", paragraph[1]), true, VoiceBean()))
        assertEquals(null, manager.flush(VoiceBean()))
        assertNotNull(ChunkAudioCache.getInstance().findReadyPacket("c1"))
        // Still one request, so the replay came from the cache.
        assertEquals(1, service.synthesisRequests.get())
    }

    @Test
    fun droppedConnectionIsAnErrorAndAResendRecovers() {
        // The stub cuts the connection after one packet.
        service.dropNextAfter = 1
        val chunk = queueParagraph("d")
        val errors = mutableListOf<Int>()
        // Only the first sentence's packet arrives before the drop.
        assertEquals(1, synthesize(chunk, errors).size)
        assertEquals(listOf(-2603), errors)
        assertEquals(ChunkState.FAILED, chunk.state)

        assertTrue(manager.scheduleRetry(chunk, null))
        val retry = manager.takeChunk()!!
        // The retry resumes after the first packet's range: the first sentence without its
        // trailing space, 22 − 1 = 21 characters.
        assertEquals(paragraph[0].length - 1, retry.length)
        synthesize(retry)

        val bundle = ChunkAudioCache.getInstance().getResult(chunk.sourceId)
        // The retry's packets continue the numbering, so the source's bundle reads 1, 2, 3.
        assertEquals(listOf(1, 2, 3), bundle.chunks.map { it.order })
        assertEquals(ChunkState.READY, retry.state)
    }
}
