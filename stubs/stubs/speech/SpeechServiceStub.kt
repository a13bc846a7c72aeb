// Stands in for the remote speech service that ChunkSocketClient talks to: a TCP server on
// localhost speaking its frame protocol (8-byte head: type, attr, total length; JSON bodies).
// It hands synthesis to Debian's espeak-ng where installed, else writes silence of a length
// computed from the text. SSML is read as its text, each <voice name> stretch in that voice.
package stubs.speech

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class SpeechServiceStub {
    private var server: ServerSocket? = null

    /** Synthesis requests (head 31) received so far. */
    val synthesisRequests = AtomicInteger()

    /** The sentences synthesised so far, each with the voice that spoke it. */
    val spoken = java.util.concurrent.CopyOnWriteArrayList<Pair<String, String>>()

    /** The next synthesis request's connection is closed after this many packets; -1 for none. */
    @Volatile var dropNextAfter = -1

    fun start(port: Int = 0): Int {
        val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        server = socket
        thread(isDaemon = true, name = "speech-stub") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { serve(it) } }
            }
        }
        return socket.localPort
    }

    fun stop() {
        server?.close()
        server = null
    }

    private fun serve(client: Socket) {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        var token = false
        while (true) {
            val head = ByteArray(8)
            runCatching { input.readFully(head) }.getOrElse { return }
            val body = ByteArray(ByteBuffer.wrap(head, 4, 4).int - 8)
            input.readFully(body)
            when (head[0].toInt()) {
                30 -> { token = true; output.write(frame(40, 0, byteArrayOf(1))) }
                31 -> {
                    if (!token) { output.write(frame(42, 51, ByteArray(0))); return }
                    synthesisRequests.incrementAndGet()
                    val request = JSONObject(String(body, Charsets.UTF_8))
                    val voice = request.optJSONObject("voice")?.optString("name").orEmpty().ifEmpty { "en" }
                    val text = request.optString("text")
                    // SSML is read as its readable text, each stretch in the voice its tag names.
                    val stretches = if (request.optString("mode") == "SSML") ssml(text, voice) else listOf(voice to text)
                    var offset = 0
                    val sentences = stretches.flatMap { (v, t) -> sentences(t).map { (b, s) -> Triple(offset + b, s, v) }.also { offset += t.length } }
                    if (sentences.isEmpty()) { output.write(frame(42, 53, ByteArray(0))); return }
                    val drop = dropNextAfter.also { dropNextAfter = -1 }
                    var timeMs = 0
                    sentences.forEachIndexed { i, (begin, text, voice) ->
                        if (i == drop) return
                        spoken += voice to text
                        val wav = synthesize(text, voice)
                        val duration = wavDurationMs(wav)
                        val packet = JSONObject()
                            .put("data", Base64.getEncoder().encodeToString(wav))
                            .put("order", i + 1).put("sum", sentences.size)
                            .put("time", words(text, duration).toString())
                            .put("timeBegin", timeMs).put("timeEnd", timeMs + duration)
                            .put("textBegin", begin).put("textEnd", begin + text.length)
                            .put("text", text)
                        timeMs += duration
                        output.write(frame(41, 0, packet.toString().toByteArray(Charsets.UTF_8)))
                        output.flush()
                    }
                }
                else -> { output.write(frame(42, 99, ByteArray(0))); return }
            }
            output.flush()
        }
    }

    private fun frame(type: Int, attr: Int, body: ByteArray): ByteArray {
        val head = ByteBuffer.allocate(8).put(type.toByte()).put(attr.toByte()).put(0).put(0)
            .putInt(body.size + 8).array()
        return head + body
    }

    companion object {
        private val END = Regex("[.!?;。！？；]+")

        /** Sentences of [text] as (start offset, sentence without surrounding blanks). */
        fun sentences(text: String): List<Pair<Int, String>> {
            val result = mutableListOf<Pair<Int, String>>()
            var start = 0
            fun add(end: Int) {
                val raw = text.substring(start, end)
                val lead = raw.length - raw.trimStart().length
                val trimmed = raw.trim()
                if (trimmed.isNotEmpty()) result += (start + lead) to trimmed
                start = end
            }
            END.findAll(text).forEach { add(it.range.last + 1) }
            add(text.length)
            return result
        }

        /** The readable stretches of [ssml], each with the voice a `<voice name>` around it names, else [default]. */
        fun ssml(ssml: String, default: String): List<Pair<String, String>> =
            Regex("""<voice name="([^"]*)">(.*?)</voice>|<[^>]*>|[^<]+""", RegexOption.DOT_MATCHES_ALL).findAll(ssml).mapNotNull { m ->
                when {
                    m.groupValues[1].isNotEmpty() -> m.groupValues[1] to m.groupValues[2]
                    m.value.startsWith("<") -> null
                    else -> default to m.value
                }
            }.toList()

        /** Word timings: the sentence's duration shared out by word length, times from 0. */
        fun words(sentence: String, durationMs: Int): JSONArray {
            val array = JSONArray()
            val matches = Regex("\\S+").findAll(sentence).toList()
            val letters = matches.sumOf { it.value.length }.coerceAtLeast(1)
            var consumed = 0
            matches.forEach {
                val begin = durationMs * consumed / letters
                consumed += it.value.length
                array.put(JSONObject().put("text", it.value).put("begin", begin)
                    .put("end", durationMs * consumed / letters)
                    .put("textBegin", it.range.first).put("textEnd", it.range.last + 1))
            }
            return array
        }

        private fun synthesize(text: String, voice: String): ByteArray {
            val espeak = listOf("/usr/bin/espeak-ng", "/usr/local/bin/espeak-ng").firstOrNull { File(it).canExecute() }
            if (espeak != null) {
                val process = ProcessBuilder(espeak, "--stdout", "-v", voice, text).start()
                val bytes = process.inputStream.readBytes()
                if (process.waitFor() == 0 && bytes.size > 44) return bytes
            }
            return silence(60 * text.length)
        }

        private fun silence(ms: Int): ByteArray {
            val rate = 22050
            val data = rate * 2 * ms / 1000
            val out = ByteArrayOutputStream()
            val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data)
            out.write(head.array())
            out.write(ByteArray(data))
            return out.toByteArray()
        }

        private fun wavDurationMs(wav: ByteArray): Int {
            val rate = ByteBuffer.wrap(wav, 24, 4).order(ByteOrder.LITTLE_ENDIAN).int
            return ((wav.size - 44).toLong() * 1000 / (rate * 2L)).toInt()
        }
    }
}
