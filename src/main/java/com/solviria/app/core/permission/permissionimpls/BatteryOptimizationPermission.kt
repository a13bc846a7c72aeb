/*
 * Reads and requests the app's exemption from battery optimisation, through PowerManager and the
 * system's request screen.
 */
package com.solviria.app.core.permission.permissionimpls

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/** Running free of battery optimisation, so read-aloud keeps playing in the background. */
class BatteryOptimizationPermission : AppPermission {
    override fun isGranted(context: Context): Boolean {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True once the user has exempted this package from battery optimisation.
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Silences the lint check against asking for this exemption directly.
     */
    @SuppressLint("BatteryLife")
    override fun request(activity: Activity) {
        // The package: uri names this app, so the system screen asks about it alone.
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:" + activity.packageName))
        activity.startActivity(intent)
    }
}
