// Part of the backend stand-in (BackendServer): the remote voices read aloud can use (VoiceApi),
// which are the voices the speech service stand-in (SpeechServiceStub) speaks with: Debian's
// espeak-ng voices, as `espeak-ng --voices` lists them (none where espeak-ng is absent), each with
// a demo: a sample sentence spoken by that voice.
package backend

import com.sun.net.httpserver.HttpExchange
import java.io.File

class Voices(private val baseUrl: () -> String) {
    /** The voices whose demo was fetched, in order. */
    val demosServed = mutableListOf<String>()
    private val espeak = listOf("/usr/bin/espeak-ng", "/usr/local/bin/espeak-ng").firstOrNull { File(it).canExecute() }

    /** The listed voices (RemoteVoice fields), read once. */
    val list: List<Map<String, Any?>> by lazy { read() }

    fun route(method: String, path: String): Pair<Int, Any?>? =
        if (method == "GET" && path == "/api/listening/voices") okAnswer(list) else null

    private fun read(): List<Map<String, Any?>> {
        val espeak = espeak ?: return emptyList()
        val lines = runCatching { ProcessBuilder(espeak, "--voices").start().inputStream.bufferedReader().readLines() }
            .getOrDefault(emptyList())
        // Columns: priority, language, age/gender, voice name, file, other languages.
        return lines.drop(1).mapNotNull { line ->
            val cols = line.trim().split(Regex("\\s+"))
            if (cols.size < 5) return@mapNotNull null
            val lang = cols[1]
            mapOf(
                "name" to cols[3].replace('_', ' '), "voiceEngine" to "espeak-ng", "voiceId" to lang,
                "gender" to if (cols[2].endsWith("F")) "female" else "male", "lang" to lang,
                "isRecommend" to true, "dialect" to null, "source" to "espeak-ng", "demoFile" to "${baseUrl()}voices/demo/$lang.wav",
            )
        }
    }

    /** Answers GET /voices/demo/LANG.wav with the voice LANG saying a sample sentence (WAV). */
    fun serveDemo(ex: HttpExchange) {
        val lang = ex.requestURI.path.removePrefix("/voices/demo/").removeSuffix(".wav")
        val wav = espeak?.takeIf { list.any { it["voiceId"] == lang } }?.let {
            runCatching { ProcessBuilder(it, "-v", lang, "--stdout", "This is how I read.").start().inputStream.readBytes() }.getOrNull()
        }
        if (wav == null || wav.isEmpty()) ex.sendResponseHeaders(404, -1) else {
            synchronized(demosServed) { demosServed += lang }
            ex.responseHeaders.add("Content-Type", "audio/wav")
            ex.sendResponseHeaders(200, wav.size.toLong())
            ex.responseBody.use { it.write(wav) }
        }
        ex.close()
    }
}
