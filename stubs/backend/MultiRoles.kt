// Part of the backend stand-in (BackendServer): multi-role reading (the MultiRoleApi endpoints).
// It finds a book's roles in the text it is given for the book ("Name said" before a quote),
// keeps the plans that bind roles to voices and marks passages up with the chosen plan's voices.
package backend

class MultiRoles {
    /** Book text by content resource id, as a test or the host hands it over. */
    val bookTexts = mutableMapOf<String, String>()
    /** Per content resource id: status, progress, roles (name list), plans and the selection. */
    val books = linkedMapOf<String, Book>()
    private var nextPlanId = 1

    class Book(val bookId: String, val contentResourceId: String) {
        var status = "NOT_ENABLED"
        var progress = 0
        var roles: List<String> = emptyList()
        /** planId -> type, name, bindings (characterId -> voiceType, voiceId), updatedAt. */
        val plans = linkedMapOf<String, MutableMap<String, Any?>>()
        var selectedType: String? = null
        var selectedId: String? = null
    }

    fun route(method: String, path: String, query: Map<String, String>, body: Any?): Pair<Int, Any?>? {
        if (!path.startsWith("/api/multi-role/books/")) return null
        val map = body as? Map<*, *> ?: emptyMap<Any, Any>()
        val crid = (map["contentResourceId"] ?: query["contentResourceId"]) as? String
        return when ("$method ${path.removePrefix("/api/multi-role/books/")}") {
            "GET status" -> (books[crid] ?: books.values.firstOrNull { it.bookId == query["bookId"] })
                ?.let { okAnswer(status(advance(it))) } ?: okAnswer(mapOf("bookId" to query["bookId"], "status" to "NOT_ENABLED"))
            "POST enable" -> {
                val book = books.getOrPut(crid.orEmpty()) { Book(map["bookId"].toString(), crid.orEmpty()) }
                if (book.status != "SUCCESS") {
                    book.status = "PROCESSING"
                    book.progress = 0
                }
                okAnswer(status(book))
            }
            "GET voice-plans" -> withBook(crid) { book ->
                okAnswer(mapOf(
                    "plans" to book.plans.map { (id, plan) -> mapOf("planType" to plan["type"], "planId" to id, "planName" to plan["name"], "updatedAt" to plan["updatedAt"]) },
                    "selectedType" to book.selectedType, "selectedId" to book.selectedId,
                ))
            }
            "GET voice-plan-detail" -> withBook(crid) { book ->
                val planId = query["planId"].orEmpty()
                val plan = book.plans[planId]
                if (plan == null && query["planType"] != "ROLES") failAnswer(404, "plan not found")
                else okAnswer(detail(book, query["planType"].orEmpty(), planId, plan))
            }
            "POST voice-selection/update" -> withBook(crid) { book ->
                val type = map["selectedType"] as? String
                val id = map["selectedId"] as? String
                if (type != "NONE" && type != "ROLES" && id !in book.plans) failAnswer(404, "plan not found")
                else {
                    book.selectedType = type
                    book.selectedId = id
                    okAnswer(mapOf("selectedType" to type, "selectedId" to id))
                }
            }
            "POST voice-plan/create" -> withBook(crid) { book ->
                val id = "p${nextPlanId++}"
                book.plans[id] = mutableMapOf("type" to "CUSTOM", "name" to map["planName"], "bindings" to bindings(map), "updatedAt" to System.currentTimeMillis())
                okAnswer(mapOf("planId" to id, "planName" to map["planName"], "updatedAt" to book.plans.getValue(id)["updatedAt"]))
            }
            "POST voice-plan/update" -> withBook(crid) { book ->
                val plan = book.plans[map["planId"]] ?: return@withBook failAnswer(404, "plan not found")
                plan["name"] = map["planName"]
                if (map["bindings"] != null) plan["bindings"] = bindings(map)
                plan["updatedAt"] = System.currentTimeMillis()
                okAnswer(mapOf("planId" to map["planId"], "planName" to plan["name"], "updatedAt" to plan["updatedAt"]))
            }
            "POST voice-plan/delete" -> withBook(crid) { book ->
                val deleted = book.plans.remove(map["planId"]) != null
                if (deleted && book.selectedId == map["planId"]) book.selectedType = "NONE"
                okAnswer(mapOf("planId" to map["planId"], "deleted" to deleted))
            }
            "POST ssml" -> withBook(crid) { book -> okAnswer(ssml(book, map)) }
            else -> null
        }
    }

    private fun withBook(crid: String?, answer: (Book) -> Pair<Int, Any?>): Pair<Int, Any?> =
        books[crid]?.let(answer) ?: failAnswer(404, "book not enabled")

    /** Finding the roles takes one status read after enabling: then the SMART plan exists. */
    private fun advance(book: Book): Book {
        if (book.status == "PROCESSING") {
            book.roles = Regex("""(\p{Lu}\w+) said""").findAll(bookTexts[book.contentResourceId].orEmpty())
                .map { it.groupValues[1] }.distinct().toList()
            book.status = if (book.roles.isEmpty()) "FAILED" else "SUCCESS"
            book.progress = 100
            if (book.status == "SUCCESS") {
                book.plans["smart-${book.contentResourceId}"] = mutableMapOf("type" to "SMART", "name" to "Smart", "bindings" to emptyMap<String, Any?>(), "updatedAt" to System.currentTimeMillis())
            }
        }
        return book
    }

    private fun status(book: Book) = mapOf(
        "bookId" to book.bookId, "contentResourceId" to book.contentResourceId, "status" to book.status,
        "progress" to book.progress, "selectedType" to book.selectedType, "selectedId" to book.selectedId,
    )

    private fun bindings(map: Map<*, *>): Map<String, Map<*, *>> =
        (map["bindings"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().associateBy { it["characterId"].toString() }

    private fun detail(book: Book, type: String, planId: String, plan: Map<String, Any?>?): Map<String, Any?> {
        val bound = plan?.get("bindings") as? Map<*, *> ?: emptyMap<Any, Any>()
        return mapOf(
            "planType" to (plan?.get("type") ?: type), "planId" to planId, "planName" to plan?.get("name"),
            "roles" to book.roles.map { name ->
                val binding = bound[name] as? Map<*, *>
                mapOf("characterId" to name, "name" to name, "voiceType" to binding?.get("voiceType"), "voiceId" to binding?.get("voiceId"))
            },
        )
    }

    /** Each quoted line after "Name said" is spoken by the voice the plan binds to Name. */
    private fun ssml(book: Book, map: Map<*, *>): Map<String, Any?> {
        val planId = map["planId"] as? String
        val bound = book.plans[planId]?.get("bindings") as? Map<*, *> ?: emptyMap<Any, Any>()
        val text = map["text"]?.toString().orEmpty()
        val marked = Regex("""(\p{Lu}\w+) said,? "([^"]*)"""").replace(text) { m ->
            val voice = (bound[m.groupValues[1]] as? Map<*, *>)?.get("voiceId")?.toString()
            if (voice.isNullOrBlank()) m.value else "${m.groupValues[1]} said, <voice name=\"$voice\">\"${m.groupValues[2]}\"</voice>"
        }
        return mapOf("ssml" to "<speak>$marked</speak>", "planType" to map["planType"], "planId" to planId)
    }
}
