package device

import android.content.Context

object DeviceUtils {
    /** A tablet: the smallest screen side is at least 600dp. */
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
}
