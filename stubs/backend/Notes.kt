// Part of the backend stand-in (BackendServer): the user's notes (the NoteApi endpoints).
package backend

/** [shelf] gives the shelf books, whose titles and covers the notebooks show. */
class Notes(private val shelf: () -> Map<String, Map<String, Any?>> = { emptyMap() }) {
    /** Notes by server id, in the order made: NoteDTO fields. Deleted ones stay with status 1. */
    val notes = linkedMapOf<String, MutableMap<String, Any?>>()
    private var nextId = 1

    fun route(method: String, path: String, query: Map<String, String>, body: Any?): Pair<Int, Any?>? {
        val map = body as? Map<*, *> ?: emptyMap<Any, Any>()
        val id = path.removePrefix("/api/reading/notes/").takeIf { path.startsWith("/api/reading/notes/") }
        return when {
            method == "GET" && path == "/api/reading/notes/page" -> page(query)
            method == "POST" && path == "/api/reading/notes" -> okAnswer(mapOf("noteId" to add(map)))
            method == "POST" && path == "/api/reading/notes/batch" ->
                okAnswer((body as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { mapOf("noteId" to add(it), "nativeNoteId" to it["nativeNoteId"]) })
            method == "POST" && path == "/api/reading/notes/combine" -> {
                (map["deletedNoteIds"] as? List<*>).orEmpty().forEach { notes[it.toString()]?.set("status", DELETED) }
                okAnswer(mapOf("noteId" to add(map["note"] as? Map<*, *> ?: emptyMap<Any, Any>())))
            }
            method == "GET" && path == "/api/reading/notebooks" -> okAnswer(live().groupBy { it["bookId"] }.map { (bookId, list) ->
                val underlines = list.count { (it["type"] as? Number)?.toInt() == 1 }
                val book = shelf()[bookId]
                mapOf("bookId" to bookId, "title" to book?.get("title"), "cover" to book?.get("cover"),
                    "totalCount" to list.size, "noteCount" to list.size - underlines, "underlineCount" to underlines)
            })
            method == "GET" && path == "/api/reading/notes/profile" ->
                okAnswer(mapOf("totalCount" to live().size, "bookCount" to live().map { it["bookId"] }.distinct().size))
            id != null && method == "PUT" -> notes[id]?.takeIf { it["status"] != DELETED }?.let { note ->
                listOf("completeCfi", "originalText", "chapter", "type", "note", "updatedAt").forEach { note[it] = map[it] }
                okAnswer(null)
            } ?: failAnswer(404, "note not found")
            id != null && method == "DELETE" -> notes[id]?.let {
                it["status"] = DELETED
                it["updatedAt"] = System.currentTimeMillis()
                okAnswer(null)
            } ?: failAnswer(404, "note not found")
            else -> null
        }
    }

    private fun live() = notes.values.filter { it["status"] != DELETED }

    private fun add(map: Map<*, *>): String {
        if ((map["bookId"] as? String).isNullOrEmpty()) return ""
        val id = "note-${nextId++}"
        notes[id] = mutableMapOf(
            "noteId" to id, "bookId" to map["bookId"], "completeCfi" to map["completeCfi"],
            "originalText" to map["originalText"], "chapter" to map["chapter"], "type" to map["type"],
            "note" to map["note"], "status" to 0, "createdAt" to map["createdAt"], "updatedAt" to map["updatedAt"],
        )
        return id
    }

    /** A book's notes (deleted ones too, so devices drop them) after the note startId, pageSize at a time. */
    private fun page(query: Map<String, String>): Pair<Int, Any?> {
        val all = notes.values.filter { it["bookId"] == query["bookId"] }
        val start = query["startId"].orEmpty().let { s -> if (s.isEmpty()) 0 else all.indexOfFirst { it["noteId"] == s } + 1 }
        val size = query["pageSize"]?.toIntOrNull() ?: 20
        val list = all.drop(start).take(size)
        val last = list.lastOrNull()
        return okAnswer(mapOf(
            "notes" to list, "hasMore" to (start + list.size < all.size),
            "lastId" to last?.get("noteId"), "lastTime" to last?.get("updatedAt"),
        ))
    }

    private companion object {
        const val DELETED = 1
    }
}
