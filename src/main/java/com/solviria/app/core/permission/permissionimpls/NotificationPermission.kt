/*
 * Checks whether the app's notifications are enabled and asks for them, picking by Android version
 * between the runtime permission prompt and a settings screen.
 */
package com.solviria.app.core.permission.permissionimpls

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat

/** Posting notifications: a run-time permission from Android 13, a settings switch before it. */
class NotificationPermission : AppPermission {
    /**
     * True only when the system would show this app's notifications, on any version.
     */
    override fun isGranted(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    override fun request(activity: Activity) {
        // On Android 13 and later the runtime prompt is tried first, while the permission is not
        // yet granted; request code 0 goes with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        } else if (!isGranted(activity)) {
            // Android 8 and later has a screen for the app's notification settings; before that
            // the app's details screen is used.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
            }
            activity.startActivity(intent)
        }
    }
}
