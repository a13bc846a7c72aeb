/*
 * Checks the chunking rules of the speech library without a service: ChunkAssembler grouping text
 * units into a SynthesisChunk up to a word target or a batch boundary, ChunkAudioCache summing
 * buffered audio, trimming its window and building retry requests, and FileUtils rewriting a
 * streamed WAV header. ChunkAudioCache and ChunkSendTextManager are singletons shared by all
 * tests, so each test starts by initialising and clearing the cache and resetting the manager.
 */
package com.zenvivo.customSynthesize.library.chunk

import com.zenvivo.customSynthesize.library.bean.Timestamp
import com.zenvivo.customSynthesize.library.bean.VoiceBean
import mq.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChunkRulesTest {
    private val cache = ChunkAudioCache.getInstance()

    @Before
    fun setUp() {
        cache.init(RuntimeEnvironment.getApplication())
        cache.clearCache()
        ChunkSendTextManager.getInstance().reset()
    }

    /**
     * Gives n words "w1 … wn", each followed by a space.
     */
    private fun words(n: Int) = (1..n).joinToString(" ") { "w$it" } + " "

    @Test
    fun assemblyWaitsForTheWordTargetUnlessForcedAndRecordsUnitRanges() {
        val assembler = ChunkAssembler()
        val short = listOf(ChunkDescriptor("a", "ab "), ChunkDescriptor("b", "cde"))
        // Two short units, not forced, stay under the word target, so no chunk is made yet.
        assertNull(assembler.assemble(short, VoiceBean(), false))

        // Forced, the chunk takes what there is; the blank unit adds no text and no segment.
        val forced = assembler.assemble(short + ChunkDescriptor("blank", "  "), VoiceBean(), true)!!
        assertEquals("ab cde", forced.text)
        // Segments are offsets into the chunk text: "ab " is 0–3 and "cde" 3–6.
        assertEquals(listOf(0 to 3, 3 to 6), forced.segments.map { it.start to it.end })

        // The target (40 words) closes the chunk at the unit that reaches it.
        val full = assembler.assemble(listOf(ChunkDescriptor("x", words(30)), ChunkDescriptor("y", words(10)),
            ChunkDescriptor("z", "rest")), VoiceBean(), false)!!
        // x and y together make 30 + 10 = 40 words, so z is left for a later chunk.
        assertEquals(listOf("x", "y"), full.segments.map { it.unitId })
    }

    @Test
    fun assemblyStopsAtAUnitOfAnotherBatch() {
        val manager = ChunkSendTextManager.getInstance()
        // Two cached batches, each owning one unit.
        manager.cacheBatch(ChunkSource("one", listOf(ChunkDescriptor("a", "x")), "x", null, null, null))
        manager.cacheBatch(ChunkSource("two", listOf(ChunkDescriptor("b", "y")), "y", null, null, null))
        val chunk = ChunkAssembler().assemble(listOf(ChunkDescriptor("a", "x"), ChunkDescriptor("b", "y")), VoiceBean(), true)!!
        // Assembly stops before "b", which belongs to batch "two", so the chunk is batch "one"'s.
        assertEquals("one", chunk.sourceId)
        assertEquals(listOf("a"), chunk.segments.map { it.unitId })
    }

    /**
     * Registers a one-segment chunk and saves one packet per duration, numbered 1 to n of n, with
     * the duration in the Timestamp's second argument, as the sums below show.
     */
    private fun chunkWithPackets(id: String, vararg durations: Int): SynthesisChunk {
        val chunk = SynthesisChunk(id, "t", listOf(ChunkSegment("$id-u", "t", 0, 1, 0)), 0, VoiceBean())
        cache.register(chunk)
        durations.forEachIndexed { i, d ->
            cache.savePacket(chunk, i + 1, durations.size, ByteArray(8), "t", 0, 1, Timestamp(0, d, "t", 0, 1), null)
        }
        return chunk
    }

    @Test
    fun bufferedAheadSumsConsecutiveReadyPacketsAcrossChunksAndStopsAtAGap() {
        chunkWithPackets("A", 100, 200)
        chunkWithPackets("B", 300, 400)
        val first = cache.getPacket("A", 1)
        // Counts the ready packets after A-001, running on into chunk B: A-002 200 + B-001 300 +
        // B-002 400 = 900 ms.
        val span = cache.getBufferedAhead(first)
        assertEquals(900L, span.totalDuration)
        assertEquals("B-002", span.lastPacketId)

        // Deleting B-001's file leaves a gap, so only A-002's 200 ms count.
        File(cache.getPacket("B", 1).filePath).delete()
        assertEquals(200L, cache.getBufferedAhead(first).totalDuration)
        // A negative first argument gives zero ready duration rather than a negative one.
        assertEquals(0L, ChunkPlaybackBufferEvent(-5, -1, 0, 0, false, null, null).readyFutureDurationMs)
    }

    @Test
    fun trimWindowDropsOlderChunksAndTheirFilesButKeepsProtectedOnes() {
        listOf("A", "B", "C", "D", "E").forEach { chunkWithPackets(it, 100) }
        val aFile = File(cache.getPacket("A", 1).filePath)
        // Trims the window around D, packet 1, with A protected.
        val kept = cache.trimWindow("D", 1, setOf("A"))

        // Kept are the protected A, C before D, D, and E after it; B drops out.
        assertEquals(setOf("A-u", "C-u", "D-u", "E-u"), kept)
        assertNull(cache.getResult("B"))
        assertTrue(aFile.exists())
        // With B gone, the packet after D's is E's first.
        assertEquals("E-001", cache.getNextPacket("D").packetId)
    }

    @Test
    fun retryResumesAfterTheContiguousPacketsOnly() {
        val chunk = SynthesisChunk("R", "abcdefghij", listOf(ChunkSegment("R-u", "abcdefghij", 0, 10, 0)), 0, VoiceBean())
        cache.register(chunk)
        cache.savePacket(chunk, 1, 3, ByteArray(8), "abc", 0, 3, null, null)
        // Packets 1 (offsets 0–3) and 3 (6–10) are saved, but 2 is missing.
        cache.savePacket(chunk, 3, 3, ByteArray(8), "ghij", 6, 10, null, null)

        // Only packet 1 is contiguous from the start, so the retry restarts at its end offset 3
        // and covers the rest, though packet 3 is already saved; length carries that offset.
        val retry = cache.createRetryRequest(chunk, 1)!!
        assertEquals("defghij", retry.text)
        assertEquals(3, retry.length)
        assertEquals(1, retry.sizeLimit)
    }

    @Test
    fun streamedWavHeaderGetsTheRealSizes() {
        val file = File.createTempFile("stream", ".wav")
        // A 44-byte WAV header whose RIFF and data size fields do not match the 100 data bytes
        // written after it.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(0x7ffff024)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(22050).putInt(44100)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(0x7ffff000)
        file.writeBytes(header.array() + ByteArray(100))
        FileUtils.processWavFile(file)
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the file length minus 8: 44 + 100 − 8 = 136; the data size at offset 40
        // is the 100 bytes after the header.
        assertEquals(136, bytes.getInt(4))
        assertEquals(100, bytes.getInt(40))
    }
}
