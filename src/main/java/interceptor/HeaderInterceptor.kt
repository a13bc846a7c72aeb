package interceptor

import header.HeaderProvider
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Puts the app's common headers on every request: the device id, the app version, and the member
 * or guest token that the session holds.
 */
class HeaderInterceptor(
    private val deviceId: () -> String,
    private val appVersion: String = "",
) : Interceptor, HeaderProvider {
    @Volatile private var userToken = ""
    @Volatile private var guestUserToken = ""

    fun setUserToken(token: String) {
        userToken = token
    }

    fun setGuestUserToken(token: String) {
        guestUserToken = token
    }

    /** The headers as sent; a token header only when that token is set. */
    override fun headers(): Map<String, String> = buildMap {
        put(DEVICE_ID, deviceId())
        put(APP_VERSION, appVersion)
        if (userToken.isNotBlank()) put(USER_TOKEN, userToken)
        if (guestUserToken.isNotBlank()) put(GUEST_TOKEN, guestUserToken)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        headers().forEach { (name, value) -> builder.header(name, value) }
        return chain.proceed(builder.build())
    }

    companion object {
        const val DEVICE_ID = "x-device-id"
        const val APP_VERSION = "x-app-version"
        const val USER_TOKEN = "x-token"
        const val GUEST_TOKEN = "x-g-token"
    }
}
