package guestauth

import java.security.MessageDigest
import java.util.UUID

/** The nonce, time and signature of a guest login; the server checks the signature with the device id. */
class GuestAuthDataSourceImpl(private val clock: () -> Long = { System.currentTimeMillis() }) {
    fun timestamp(): Long = clock()

    fun nonce(): String = UUID.randomUUID().toString().replace("-", "")

    fun sign(nonce: String, timestamp: Long, guestUuid: String): String = signature(nonce, timestamp, guestUuid)

    companion object {
        /** SHA-256 hex of the three values joined as a query string. */
        fun signature(nonce: String, timestamp: Long, deviceId: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest("nonceStr=$nonce&timestamp=$timestamp&deviceId=$deviceId".toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
