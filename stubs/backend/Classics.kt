// Part of the backend stand-in (BackendServer): the store's classics library (BookStoreApi's
// classical genres, pages of a genre and recommendations), the AI search's example prompts kept
// beside it (GET /api/stores/books/aisearch/tips) and adding one of its books to the shelf
// (POST /api/bookshelves/books with the book as sourcePdb, or its id as s3Id).
package backend

class Classics(private val shelf: MutableMap<String, MutableMap<String, Any?>>) {
    /** The library's books by id: title, author, cover, description, genreId, genreName. */
    val books = linkedMapOf<String, MutableMap<String, Any?>>()
    /** The AI search's example prompts, in groups: title, prompts. */
    val tips = mutableListOf<Map<String, Any?>>()
    private var nextShelfId = 1

    fun route(method: String, path: String, query: Map<String, String>, body: Any?): Pair<Int, Any?>? = when ("$method $path") {
        "GET /api/stores/books/classical/genres" ->
            okAnswer(books.values.map { it["genreId"] to it["genreName"] }.distinct().map { (id, name) -> mapOf("id" to id, "name" to name) })
        "GET /api/stores/books/classical/list" -> {
            // Pages count from 1; the genre "0" is the whole library.
            val genre = query["genreId"] ?: "0"
            val size = query["pageSize"]?.toIntOrNull() ?: 20
            val index = query["pageIndex"]?.toIntOrNull() ?: 1
            okAnswer(books.values.filter { genre == "0" || it["genreId"] == genre }.drop((index - 1) * size).take(size).map(::info))
        }
        "GET /api/stores/books/classical/recommendations" -> okAnswer(books.values.map(::info))
        "GET /api/stores/books/aisearch/tips" -> okAnswer(tips)
        "POST /api/bookshelves/books" -> addToShelf(body as? Map<*, *>)
        else -> null
    }

    // A library book joins the shelf once; a second add answers the same shelf book as existed.
    private fun addToShelf(request: Map<*, *>?): Pair<Int, Any?> {
        val pdb = request?.get("sourcePdb") as? Map<*, *> ?: (request?.get("s3Id") as? List<*>)?.firstOrNull()?.let { books[it.toString()] }
            ?: return failAnswer(400, "only library books are added here")
        val pdbId = pdb["id"]?.toString() ?: return failAnswer(400, "book id missing")
        val existing = shelf.values.firstOrNull { it["sourcePdbId"] == pdbId && it["status"] != 1 }
        if (existing != null) return okAnswer(listOf(existing + ("existed" to true)))
        val now = System.currentTimeMillis()
        val book = mutableMapOf<String, Any?>(
            "bookId" to "c${nextShelfId++}", "title" to pdb["title"], "author" to pdb["author"], "cover" to pdb["cover"],
            "sourcePdbId" to pdbId, "status" to 0, "createdAt" to now, "updatedAt" to now, "orderTime" to now,
        )
        shelf[book["bookId"] as String] = book
        return okAnswer(listOf(book))
    }

    private fun info(book: Map<String, Any?>) = book.filterKeys { it in setOf("id", "title", "author", "cover", "description") }
}
