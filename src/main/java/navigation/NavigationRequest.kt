package navigation

import android.os.Bundle

/** A request to open [targetActivity] with [destinationArgs]; anims of 0 keep the defaults. */
data class NavigationRequest(
    val targetActivity: Class<*>,
    val destinationArgs: Bundle? = null,
    val enterAnim: Int = 0,
    val exitAnim: Int = 0,
)
