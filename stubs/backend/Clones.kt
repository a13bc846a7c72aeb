// Part of the backend stand-in (BackendServer): voice cloning (the ValneTroApi endpoints). A
// signed-in member who holds the entitlement hands over a recorded sample; the service makes a
// voice from it, which the member then names and keeps among "my voices".
package backend

class Clones(private val accounts: Accounts) {
    /** Uploaded samples by file id: the recording's bytes. */
    val samples = mutableMapOf<String, ByteArray>()
    /** Members granted voice cloning. No one holds it unless a test grants it. */
    val entitled = mutableSetOf<String>()
    /** Voices by id, per member: CloneVoiceDTO fields. */
    val voices = linkedMapOf<String, MutableMap<String, Any?>>()
    private val owners = mutableMapOf<String, String>()
    private var nextId = 1

    fun route(method: String, path: String, headers: Map<String, String>, body: Any?): Pair<Int, Any?>? {
        if (!path.startsWith("/api/listening/voices/clones")) return null
        val user = headers["x-token"]?.let { accounts.userTokens[it] } ?: return failAnswer(401, "sign in required")
        val map = body as? Map<*, *> ?: emptyMap<Any, Any>()
        val mine = voices.filterKeys { owners[it] == user }
        return when ("$method ${path.removePrefix("/api/listening/voices/clones")}") {
            "POST /tasks" -> when {
                user !in entitled -> failAnswer(403, "voice cloning is not in the member's plan")
                samples[map["fileId"]] == null -> failAnswer(404, "sample not found")
                else -> okAnswer(clone(user, samples.getValue(map["fileId"].toString()), map["lang"] as? String))
            }
            "POST " -> mine[map["voiceId"]]?.let { voice ->
                voice["title"] = map["title"]
                voice["portrait"] = map["portrait"]
                voice["updatedAt"] = System.currentTimeMillis()
                okAnswer(voice)
            } ?: failAnswer(404, "voice not found")
            "PUT " -> mine[map["voiceId"]]?.let { voice ->
                map["title"]?.let { voice["title"] = it }
                map["portrait"]?.let { voice["portrait"] = it }
                voice["updatedAt"] = System.currentTimeMillis()
                okAnswer(voice)
            } ?: failAnswer(404, "voice not found")
            "GET /list" -> okAnswer(mine.values.toList())
            "DELETE " -> {
                (map["voiceIds"] as? List<*>).orEmpty().map { it.toString() }.filter { it in mine }.forEach {
                    voices.remove(it)
                    owners.remove(it)
                }
                okAnswer(null)
            }
            else -> null
        }
    }

    /** A sample with sound in it gives a usable voice; an empty one fails to clone. */
    private fun clone(user: String, sample: ByteArray, lang: String?): Map<String, Any?> {
        val id = "cv${nextId++}"
        val now = System.currentTimeMillis()
        val voice = mutableMapOf<String, Any?>(
            "voiceId" to id, "ttsId" to "clone-$id", "title" to null, "portrait" to null,
            "demoAudioUrl" to null, "lang" to lang, "status" to if (sample.any { it != 0.toByte() }) 1 else 2,
            "createdAt" to now, "updatedAt" to now,
        )
        voices[id] = voice
        owners[id] = user
        return voice
    }
}
