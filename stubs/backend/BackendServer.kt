// Stand-in for the app's backend (the Retrofit APIs under app/api): a small HTTP server on
// localhost that keeps what it is sent for the run and computes its answers from it.
package backend

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class BackendServer {
    private val moshi = Moshi.Builder().build()
    private val mapAdapter = moshi.adapter<Any?>(Any::class.java)
    private var server: HttpServer? = null

    /** Shelf books by id, as the server sends them (BookDTO fields). */
    val books = linkedMapOf<String, MutableMap<String, Any?>>()
    /** Shelf groups by id (LibraryGroupInfoDTO fields). */
    val groups = linkedMapOf<Int, MutableMap<String, Any?>>()
    private var nextGroupId = 1

    /** The server config (ServerConfigsDTO fields) that `GET /api/configs` answers; set by whoever runs the server. */
    val configs = linkedMapOf<String, Any?>()

    /** Guests, members, sessions and the statistics marks. */
    val accounts = Accounts()

    /** The user's notes. */
    val notes = Notes { synchronized(this) { books.toMap() } }

    /** The user's bookmarks. */
    val bookmarks = Bookmarks()

    /** What each account has paid for (nothing, unless a test grants it). */
    val entitlements = Entitlements(accounts)

    /** The AI reading index and answers. */
    val rag = Rag()

    /** The reader fonts and their files. */
    val fonts = Fonts { baseUrl }

    /** Multi-role reading: roles, plans, selection. */
    val multiRoles = MultiRoles()

    /** The remote voices (the speech service stand-in's). */
    val voices = Voices { baseUrl }

    /** Voice cloning for signed-in, entitled members. */
    val clones = Clones(accounts)

    /** Chunked file uploads; committed files also serve as clone samples. */
    val uploads = Uploads { baseUrl }.also { up -> up.onCommitted = { id, bytes -> clones.samples[id] = bytes } }

    /** The store's classics library; its books join the shelf. */
    val classics = Classics(books)

    /**
     * The store's keyword and AI search streams over the books held here: the shelf's and the classics
     * library's (each with the id and store it is held under, by which it joins the shelf).
     */
    val bookSearch = BookSearch {
        synchronized(this) {
            books.values.filter { it["status"] != DELETED } +
                classics.books.values.map { mapOf("bookId" to it["id"], "title" to it["title"], "author" to it["author"], "cover" to it["cover"],
                    "s3Id" to it["id"], "storeId" to "classics") }
        }
    }

    val port: Int get() = server?.address?.port ?: -1
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Starts on [port] (0 picks a free one) of the loopback address. */
    fun start(port: Int = 0): BackendServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.createContext("/fonts/") { ex -> fonts.serve(ex) }
        s.createContext("/voices/demo/") { ex -> voices.serveDemo(ex) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** One request as the routes read it. */
    private class Call(val headers: Map<String, String>, val query: Map<String, String>, val body: Any?)

    @Synchronized
    private fun route(method: String, path: String, call: Call): Pair<Int, Any?> =
        accounts.route(method, path, call.headers, call.query, call.body)
            ?: notes.route(method, path, call.query, call.body)
            ?: bookmarks.route(method, path, call.body)
            ?: entitlements.route(method, path, call.headers, call.query)
            ?: rag.route(method, path, call.query, call.body)
            ?: fonts.route(method, path)
            ?: multiRoles.route(method, path, call.query, call.body)
            ?: voices.route(method, path)
            ?: clones.route(method, path, call.headers, call.body) ?: uploads.route(method, path, call.body)
            ?: addUploaded(method, path, call.body) ?: classics.route(method, path, call.query, call.body)
            ?: bookSearch.route(method, path, call.query, call.body) ?: shelf(method, path, call.body)

    /**
     * The user's own files join the shelf (POST /api/bookshelves/books with fileId), each as the book
     * its upload named; the file's text is what the book's AI index is built from.
     */
    private fun addUploaded(method: String, path: String, body: Any?): Pair<Int, Any?>? {
        val request = body as? Map<*, *>
        val fileIds = request?.get("fileId") as? List<*>
        if ("$method $path" != "POST /api/bookshelves/books" || fileIds == null) return null
        val now = System.currentTimeMillis()
        return ok(fileIds.map { fileId ->
            val (bookId, md5) = uploads.names[fileId] ?: return fail(404, "file not found")
            rag.putBook(bookId, md5, uploads.files.getValue(fileId.toString()).toString(Charsets.UTF_8))
            books.getOrPut(bookId) {
                mutableMapOf("bookId" to bookId, "title" to request["title"], "sourceFileMd5" to md5, "status" to 0, "createdAt" to now, "updatedAt" to now, "orderTime" to now)
            }
        })
    }

    private fun shelf(method: String, path: String, body: Any?): Pair<Int, Any?> = when ("$method $path") {
        "GET /api/configs" -> ok(configs)
        "GET /api/bookshelves/books" -> ok(books.values.filter { it["status"] != DELETED })
        "DELETE /api/bookshelves/books" -> {
            ids(body).forEach { id -> books[id]?.set("status", DELETED) }
            ok(null)
        }
        // A book's reading record: its progress as the shelf then lists it, unless a later one is kept.
        "PUT /api/reading/v2/records" -> {
            ((body as? Map<*, *>)?.get("records") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().forEach { r ->
                val book = books[r["bookId"].toString()] ?: return@forEach
                val at = (r["lastReadAt"] as? Number)?.toLong() ?: 0L
                if (at >= ((book["lastReadAt"] as? Number)?.toLong() ?: 0L)) book.putAll(mapOf("progress" to r["progress"], "lastReadAt" to at))
            }
            ok(null)
        }
        "GET /api/bookshelves/book-group/list" -> ok(groups.values.toList())
        "POST /api/bookshelves/book-group" -> {
            val name = (body as? Map<*, *>)?.get("groupName") as? String
            if (name.isNullOrBlank()) fail(400, "groupName is empty")
            else if (groups.values.any { it["groupName"] == name }) fail(409, "group name exists")
            else {
                val now = System.currentTimeMillis()
                val group = mutableMapOf<String, Any?>(
                    "groupId" to nextGroupId++, "groupName" to name, "pinned" to false,
                    "pinTime" to 0L, "createdAt" to now, "updatedAt" to now,
                )
                groups[group["groupId"] as Int] = group
                ok(group)
            }
        }
        "PUT /api/bookshelves/book-group" -> {
            val map = body as? Map<*, *>
            val group = groups[(map?.get("groupId") as? Number)?.toInt()]
            if (group == null) fail(404, "group not found")
            else {
                group["groupName"] = map?.get("groupName")
                group["updatedAt"] = System.currentTimeMillis()
                ok(group)
            }
        }
        "DELETE /api/bookshelves/book-group" -> {
            val ids = ((body as? Map<*, *>)?.get("groupIds") as? List<*>).orEmpty().map { (it as Number).toInt() }
            ids.forEach { groups.remove(it) }
            // Books of a deleted group fall back to no group.
            books.values.filter { (it["groupId"] as? Number)?.toInt() in ids }.forEach { it["groupId"] = null }
            ok(null)
        }
        "POST /api/bookshelves/book-group/move-books" -> {
            val map = body as? Map<*, *>
            val groupId = (map?.get("groupId") as? Number)?.toInt()
            val bookIds = (map?.get("bookIds") as? List<*>).orEmpty().map { it.toString() }
            when {
                groupId != null && groupId !in groups -> fail(404, "group not found")
                bookIds.any { it !in books } -> fail(404, "book not found")
                else -> {
                    bookIds.forEach { books.getValue(it)["groupId"] = groupId }
                    ok(null)
                }
            }
        }
        "POST /api/bookshelves/book-group/pin/update" -> {
            (body as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().forEach { pin ->
                groups[(pin["groupId"] as? Number)?.toInt()]?.let {
                    it["pinned"] = pin["pinned"]
                    it["pinTime"] = (pin["pinTime"] as? Number)?.toLong()
                }
            }
            ok(null)
        }
        else -> 404 to mapOf("code" to 404, "message" to "no route $method $path")
    }

    private fun ids(body: Any?): List<String> = (body as? List<*>).orEmpty().map { it.toString() }

    private fun ok(data: Any?): Pair<Int, Any?> = 200 to mapOf("code" to 0, "message" to "ok", "data" to data)

    private fun fail(code: Int, message: String): Pair<Int, Any?> = 200 to mapOf("code" to code, "message" to message)

    private fun handle(ex: HttpExchange) {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        // A body that is not JSON (a multipart form) reaches the routes as its text.
        val body = if (text.isBlank()) null else runCatching { mapAdapter.fromJson(text) }.getOrNull() ?: text
        val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to java.net.URLDecoder.decode(v, "UTF-8")
        }
        if (ex.requestMethod == "GET" && bookSearch.serve(ex, query)) return
        val (status, answer) = route(ex.requestMethod, ex.requestURI.path, Call(headers, query, body))
        val bytes = mapAdapter.toJson(answer).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val DELETED = 1
    }
}
