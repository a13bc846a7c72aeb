// Part of the backend stand-in (BackendServer): the user's entitlements (EntitlementApi). Nothing is
// paid for: an account holds an entitlement only when a test grants it.
package backend

class Entitlements(private val accounts: Accounts) {
    /** Granted entitlements by account (user or guest id): code -> expiry time (ms). */
    val granted = mutableMapOf<String, MutableMap<String, Long>>()

    fun grant(accountId: String, code: String, expireAt: Long) {
        granted.getOrPut(accountId) { mutableMapOf() }[code] = expireAt
    }

    fun route(method: String, path: String, headers: Map<String, String>, query: Map<String, String>): Pair<Int, Any?>? {
        if (method != "GET" || path != "/api/entitlements") return null
        val id = accounts.caller(headers) ?: return failAnswer(401, "token invalid")
        val mine = granted[id].orEmpty()
        val codes = query["codes"].orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { mine.keys.toList() }
        val now = System.currentTimeMillis()
        return okAnswer(codes.map { code ->
            val expireAt = mine[code]
            mapOf("entitlementCode" to code, "valid" to (expireAt != null && expireAt > now), "expireAt" to expireAt)
        })
    }
}
