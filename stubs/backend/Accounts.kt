// Part of the backend stand-in (BackendServer): guest and member accounts, their sessions
// (tokens in the x-token / x-g-token headers) and the reading-statistics start marks.
package backend

import java.security.MessageDigest
import java.util.UUID

internal fun okAnswer(data: Any?): Pair<Int, Any?> = 200 to mapOf("code" to 0, "message" to "ok", "data" to data)

internal fun failAnswer(code: Int, message: String): Pair<Int, Any?> = 200 to mapOf("code" to code, "message" to message)

class Accounts {
    /** Guests by guest id: deviceId, readerId. */
    val guests = linkedMapOf<String, MutableMap<String, Any?>>()
    /** Members by user id: nickname, avatar, email, readerId, account (codeType:code). */
    val users = linkedMapOf<String, MutableMap<String, Any?>>()
    /** Live tokens: token -> guest or user id; refresh tokens apart. */
    val guestTokens = mutableMapOf<String, String>()
    val userTokens = mutableMapOf<String, String>()
    private val guestRefresh = mutableMapOf<String, String>()
    private val userRefresh = mutableMapOf<String, String>()
    /** Accounts (user or guest id) that have set their statistics start, with the time (seconds). */
    val statisticStart = mutableMapOf<String, Long>()
    private var nextId = 1
    /** The feedback sent by the run's accounts: account, email, question, score. */
    val feedbacks = mutableListOf<Map<String, Any?>>()

    /** The member or guest that the request's token names, else null. */
    fun caller(headers: Map<String, String>): String? =
        headers["x-token"]?.let { userTokens[it] } ?: headers["x-g-token"]?.let { guestTokens[it] }

    fun route(method: String, path: String, headers: Map<String, String>, query: Map<String, String>, body: Any?): Pair<Int, Any?>? {
        val map = body as? Map<*, *> ?: emptyMap<Any, Any>()
        return when ("$method $path") {
            "POST /api/guests/login" -> guestLogin(headers["x-device-id"].orEmpty(), query)
            "GET /api/guests" -> headers["x-g-token"]?.let { guestTokens[it] }?.let { okAnswer(guestInfo(it)) } ?: unauthorized()
            "POST /api/guests/tokens" -> guestRefresh[headers["x-g-refresh-token"]]?.let { id ->
                val token = token()
                guestTokens[token] = id
                okAnswer(mapOf("guestToken" to token, "guestTokenExpire" to expire()))
            } ?: unauthorized()
            "POST /api/users/login" -> memberLogin(map, headers)
            "GET /api/users" -> headers["x-token"]?.let { userTokens[it] }?.let { okAnswer(users[it]?.let(::userInfo)) } ?: unauthorized()
            "POST /api/users/tokens" -> userRefresh[headers["x-refresh-token"]]?.let { id ->
                val token = token()
                userTokens[token] = id
                okAnswer(mapOf("userToken" to token, "userTokenExpire" to expire()))
            } ?: unauthorized()
            "POST /api/users/logout" -> headers["x-token"]?.let { userTokens.remove(it) }?.let { okAnswer(null) } ?: unauthorized()
            "DELETE /api/users" -> headers["x-token"]?.let { userTokens[it] }?.let { id ->
                users.remove(id)
                userTokens.values.removeAll { it == id }
                okAnswer(null)
            } ?: unauthorized()
            "POST /api/users/profile/update" -> headers["x-token"]?.let { userTokens[it] }?.let { id ->
                // The multipart form's "nickname" part; an empty one (an avatar change) keeps the name.
                val nickname = Regex("name=\"nickname\"[^\\n]*\\n(?:[^\\r\\n][^\\n]*\\n)*\\r?\\n(.*?)\\r?\\n--").find(body as? String ?: "")?.groupValues?.get(1)
                if (!nickname.isNullOrBlank()) users[id]?.set("nickname", nickname)
                okAnswer(users[id]?.let(::userInfo))
            } ?: unauthorized()
            "POST /api/users/email/check" -> {
                val user = users.values.firstOrNull { it["email"] == map["email"] }
                okAnswer(mapOf("registered" to (user != null), "hasPassword" to (user?.get("password") != null)))
            }
            "POST /api/users/feedbacks" -> caller(headers)?.let { id ->
                if (map["question"]?.toString().isNullOrBlank()) failAnswer(400, "question is empty")
                else {
                    feedbacks += mapOf("account" to id) + map.mapKeys { it.key.toString() }
                    okAnswer(mapOf("id" to feedbacks.size))
                }
            } ?: unauthorized()
            "POST /stat/reading/setUseStatisticFunTime" -> caller(headers)?.let { id ->
                statisticStart.getOrPut(id) { System.currentTimeMillis() / 1000 }
                okAnswer(null)
            } ?: unauthorized()
            else -> null
        }
    }

    private fun guestLogin(deviceId: String, query: Map<String, String>): Pair<Int, Any?> {
        val nonce = query["nonceStr"].orEmpty()
        val timestamp = query["timestamp"].orEmpty()
        val expected = sha256("nonceStr=$nonce&timestamp=$timestamp&deviceId=$deviceId")
        if (deviceId.isBlank() || nonce.isBlank() || query["sign"] != expected) return failAnswer(403, "bad sign")
        // One guest per device: a second login gets the same guest with new tokens.
        val guestId = guests.entries.firstOrNull { it.value["deviceId"] == deviceId }?.key
            ?: "g${nextId++}".also { guests[it] = mutableMapOf("deviceId" to deviceId, "readerId" to "r-$it") }
        val token = token()
        val refresh = token()
        guestTokens[token] = guestId
        guestRefresh[refresh] = guestId
        return okAnswer(mapOf("guestId" to guestId, "guestToken" to token, "guestTokenExpire" to expire(), "guestRefreshToken" to refresh))
    }

    private fun memberLogin(map: Map<*, *>, headers: Map<String, String>): Pair<Int, Any?> {
        val codeType = (map["codeType"] as? Number)?.toInt()
        val code = map["code"] as? String
        if (codeType == null || code.isNullOrBlank()) return failAnswer(400, "code is empty")
        val account = "$codeType:$code"
        val existing = users.entries.firstOrNull { it.value["account"] == account }?.key
        val userId = existing ?: "u${nextId++}".also {
            users[it] = mutableMapOf("account" to account, "nickname" to "reader $it", "avatar" to "", "email" to "", "readerId" to "r-$it")
        }
        val token = token()
        val refresh = token()
        userTokens[token] = userId
        userRefresh[refresh] = userId
        // The guest who signs in keeps a refresh token to go back to after sign-out.
        val guestRefreshToken = headers["x-g-token"]?.let { guestTokens[it] }?.let { g -> guestRefresh.entries.firstOrNull { it.value == g }?.key }
        return okAnswer(mapOf(
            "userId" to userId, "userToken" to token, "userTokenExpire" to expire(), "refreshToken" to refresh,
            "guestRefreshToken" to guestRefreshToken, "newUser" to (existing == null),
        ))
    }

    private fun guestInfo(id: String) = mapOf("guestId" to id, "readerId" to guests[id]?.get("readerId"))

    private fun userInfo(user: Map<String, Any?>) =
        mapOf("nickname" to user["nickname"], "avatar" to user["avatar"], "email" to user["email"], "readerId" to user["readerId"])

    private fun unauthorized() = failAnswer(401, "token invalid")

    private fun token() = UUID.randomUUID().toString()

    private fun expire() = System.currentTimeMillis() + 7 * 24 * 3600_000L

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
