// Part of the backend stand-in (BackendServer): the AI reading index of the books whose text the
// server holds (RagApi: build and status) and the AI's answers, taken from the book's own text.
package backend

class Rag {
    private class Source(val md5: String, val text: String) {
        var passages: List<String>? = null
    }

    private val sources = linkedMapOf<String, Source>()

    /** The text of a book file the server holds (what an upload leaves on the server). */
    fun putBook(bookId: String, md5: String, text: String) {
        sources[bookId] = Source(md5, text)
    }

    fun route(method: String, path: String, query: Map<String, String>, body: Any?): Pair<Int, Any?>? {
        val map = body as? Map<*, *> ?: emptyMap<Any, Any>()
        return when ("$method $path") {
            "POST /api/reading/rag/build" -> sources[map["bookId"]?.toString()]?.let { source ->
                source.passages = passages(source.text)
                okAnswer(null)
            } ?: failAnswer(404, "book not found")
            "GET /api/reading/rag/status" -> {
                val md5 = query["md5"].orEmpty()
                val source = sources.values.firstOrNull { it.md5 == md5 }
                val built = source?.passages != null
                okAnswer(mapOf("md5" to md5, "status" to if (built) "READY" else "NONE", "progress" to if (built) 100 else 0))
            }
            "POST /api/reading/rag/ask" -> {
                val passages = sources[map["bookId"]?.toString()]?.passages
                if (passages == null) failAnswer(409, "book not indexed")
                else okAnswer(answer(passages, map["question"]?.toString().orEmpty() + " " + map["quote"]?.toString().orEmpty()))
            }
            else -> null
        }
    }

    /** Up to three passages sharing the most words with the question, in the book's order. */
    private fun answer(passages: List<String>, question: String): Map<String, Any?> {
        val asked = words(question)
        val hits = passages.withIndex()
            .map { (i, p) -> Triple(i, p, words(p).count { it in asked }) }
            .filter { it.third > 0 }
            .sortedByDescending { it.third }
            .take(3)
            .sortedBy { it.first }
            .map { it.second }
        val text = if (hits.isEmpty()) "No passage of this book matches the question." else hits.joinToString("\n\n")
        return mapOf("answer" to text, "passages" to hits)
    }

    private fun passages(text: String): List<String> =
        text.split(Regex("\\n\\s*\\n|\\n")).map { it.trim() }.filter { it.isNotEmpty() }

    /** Words of three letters or more, lower-cased; Han characters count one by one. */
    private fun words(text: String): Set<String> = Regex("[\\p{L}\\p{N}]+").findAll(text.lowercase())
        .flatMap { m -> if (m.value.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }) m.value.map { it.toString() }.asSequence() else sequenceOf(m.value) }
        .filter { it.length >= 3 || Character.UnicodeScript.of(it[0].code) == Character.UnicodeScript.HAN }
        .toSet()
}
