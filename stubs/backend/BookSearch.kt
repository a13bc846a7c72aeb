// Part of the backend stand-in (BackendServer): the store's search streams that the app's
// SearchBooksRepository reads as server-sent events (SseEventReader): the keyword search
// (GET /api/stores/books, and /advancedsearch by title and author: one "book" event per requested
// store, then "end") and the AI search
// (GET /api/stores/books/aisearch: a "keyword" or a "result" event, then "end"). Both answer from
// the books the backend holds whose title or author contains the query. Also the store's sources
// (GET /api/stores: none named, and the count per source as last sent with POST /api/stores), and a
// held book's cover by its title (GET /api/stores/books/coversearch).
package backend

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange

class BookSearch(private val books: () -> List<Map<String, Any?>>) {
    private val adapter = Moshi.Builder().build().adapter<Any?>(Any::class.java)

    /** The count per source as last sent; the backend names no sources (its one collection answers as any). */
    private var size: Int? = null

    fun route(method: String, path: String, query: Map<String, String>, body: Any?): Pair<Int, Any?>? = when ("$method $path") {
        "GET /api/stores" -> okAnswer(mapOf("stores" to emptyList<Any>(), "size" to size))
        // The choice comes as JSON text in "content": the enabled source ids and the count per source.
        "POST /api/stores" -> runCatching { adapter.fromJson((body as Map<*, *>)["content"].toString()) as Map<*, *> }.map { choice ->
            size = (choice["size"] as? Number)?.toInt()
            okAnswer(null)
        }.getOrElse { failAnswer(400, "content is not a source choice") }
        // A cover of a held book of that title (the AI results' covers).
        "GET /api/stores/books/coversearch" -> okAnswer(books().firstOrNull { it["title"] == query["title"] }?.get("cover"))
        else -> null
    }

    /** Answers [ex] if its path is one of the search streams; false otherwise. */
    fun serve(ex: HttpExchange, query: Map<String, String>): Boolean {
        val events = when (ex.requestURI.path) {
            "/api/stores/books" -> keyword(query, matches(query["query"]))
            // The advanced search asks for a title and an author; a book must hold both.
            "/api/stores/books/advancedsearch" -> keyword(query, matches(query["title"]).filter {
                (it["author"] as? String).orEmpty().contains(query["author"].orEmpty().trim(), ignoreCase = true)
            })
            "/api/stores/books/aisearch" -> aiSearch(query["query"].orEmpty().trim())
            else -> return false
        } + mapOf("event" to "end")
        val bytes = events.joinToString("") { "data: ${adapter.toJson(it)}\n\n" }.toByteArray()
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        return true
    }

    // In place of the model: a query of up to three words is a keyword (a "keyword" event sends the
    // app to the keyword search); a longer one is a request, answered with the books whose title or
    // author holds one of its words of four letters or more.
    private fun aiSearch(q: String): List<Map<String, Any?>> {
        val words = q.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.size <= 3) return listOf(mapOf("event" to "keyword", "keyword" to q))
        Thread.sleep(300) // a model's answer takes a moment; the result page listens from its first frame on
        val found = words.filter { it.length >= 4 }.flatMap { matches(it) }.distinctBy { it["bookId"] }
        return listOf(mapOf("event" to "result", "results" to found.map {
            mapOf("bookId" to it["bookId"], "title" to it["title"], "author" to it["author"].orEmpty())
        }))
    }

    // The backend keeps one collection of books: it answers as the first requested store, and the
    // other stores hold none; a book held under a store of its own (the classics library) names it.
    private fun keyword(query: Map<String, String>, matched: List<Map<String, Any?>>): List<Map<String, Any?>> {
        val stores = query["stores"].orEmpty().split(',').filter { it.isNotBlank() }.ifEmpty { listOf("") }
        // A size of 0 (no capture count chosen yet) sets no limit.
        val found = matched.take(query["size"]?.toIntOrNull()?.takeIf { it > 0 } ?: Int.MAX_VALUE)
        return stores.mapIndexed { i, store ->
            val list = if (i == 0) found else emptyList()
            mapOf("event" to "book", "storeId" to store, "books" to list.map {
                mapOf("title" to it["title"], "author" to it["author"], "cover" to it["cover"], "s3Id" to it["s3Id"],
                    "md5" to it["sourceFileMd5"], "format" to it["sourceFileType"], "downloadUrl" to it["bookFileUrl"], "storeId" to (it["storeId"] ?: store))
            })
        }
    }

    private fun matches(text: String?): List<Map<String, Any?>> {
        val q = text.orEmpty().trim()
        if (q.isEmpty()) return emptyList()
        return books().filter { b -> listOf("title", "author").any { (b[it] as? String)?.contains(q, ignoreCase = true) == true } }
    }

    private fun Any?.orEmpty(): String = this as? String ?: ""
}
