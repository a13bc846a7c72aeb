// Part of the backend stand-in (BackendServer): the remote voices read aloud can use (VoiceApi),
// which are the voices the speech service stand-in (SpeechServiceStub) speaks with: Debian's
// espeak-ng voices, as `espeak-ng --voices` lists them (none where espeak-ng is absent).
package backend

import java.io.File

class Voices {
    /** The listed voices (RemoteVoice fields), read once. */
    val list: List<Map<String, Any?>> by lazy { read() }

    fun route(method: String, path: String): Pair<Int, Any?>? =
        if (method == "GET" && path == "/api/listening/voices") okAnswer(list) else null

    private fun read(): List<Map<String, Any?>> {
        val espeak = listOf("/usr/bin/espeak-ng", "/usr/local/bin/espeak-ng").firstOrNull { File(it).canExecute() }
            ?: return emptyList()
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
                "isRecommend" to true, "dialect" to null, "source" to "espeak-ng",
            )
        }
    }
}
