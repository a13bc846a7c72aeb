/*
 * Names the transport of the device's active network by reading ConnectivityManager capabilities
 * on each call, and a missing manager or missing capabilities give "none".
 */
package app.report

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** The network an event goes out on: "wifi", "cellular", "ethernet", "other" or "none". */
class NetInfoProvider(private val context: Context) {
    fun getNetInfo(): String {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return "none"
        val caps = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "none"
        // Checks run in order, so a network that has both Wi-Fi and cellular transports reports
        // "wifi".
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
