// Part of the backend stand-in (BackendServer): the bookmark sync endpoints (BookmarkSyncApi).
package backend

class Bookmarks {
    /** Bookmarks by book id, then data id: the last operation's time, whether deleted, the payload. */
    val books = linkedMapOf<String, LinkedHashMap<String, MutableMap<String, Any?>>>()

    fun route(method: String, path: String, body: Any?): Pair<Int, Any?>? = when {
        method == "POST" && path == "/api/book/sync/v1/operation/save" -> {
            (body as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().forEach(::apply)
            okAnswer(null)
        }
        method == "POST" && path == "/api/book/sync/v1/data/pull" -> {
            val map = body as? Map<*, *> ?: emptyMap<Any, Any>()
            val since = (map["sinceTime"] as? Number)?.toLong() ?: 0L
            val items = books[map["bookId"].toString()].orEmpty().values.filter { (it["clientOperationTime"] as Long) > since }
            okAnswer(mapOf("items" to items, "serverTime" to System.currentTimeMillis()))
        }
        else -> null
    }

    /** An operation older than the one already kept for its bookmark is ignored. */
    private fun apply(op: Map<*, *>) {
        val dataId = op["dataId"]?.toString() ?: return
        val time = (op["clientOperationTime"] as? Number)?.toLong() ?: 0L
        val book = books.getOrPut(op["bookId"].toString()) { linkedMapOf() }
        val kept = book[dataId]
        if (kept != null && (kept["clientOperationTime"] as Long) > time) return
        val deleted = op["operation"] == "delete"
        book[dataId] = mutableMapOf(
            "dataId" to dataId, "clientOperationTime" to time, "deleted" to deleted,
            "payload" to if (deleted) kept?.get("payload") else op["payload"],
        )
    }
}
