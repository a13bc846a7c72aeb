/*
 * Works in two steps. requestInstallPermission opens this app's install-unknown-apps setting on
 * Android 8 and later. install wraps an existing APK file in a URI and starts a view intent for it
 * with the APK MIME type.
 */
package com.solviria.app.core.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

/** Hands a downloaded APK to the system installer. */
object ApkInstaller {
    private const val APK_MIME = "application/vnd.android.package-archive"

    /** Opens the "install unknown apps" setting for this app. */
    fun requestInstallPermission(activity: Activity) {
        // That per-app setting and its intent action exist only from Android 8.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
        )
    }

    fun install(activity: Activity, apkFile: File) {
        // A missing file returns without starting anything.
        if (!apkFile.exists()) return
        // From Android 7 a file URI in an intent throws FileUriExposedException, so a FileProvider
        // content URI is used; the authority must match a provider declared in the manifest.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apkFile)
        } else {
            Uri.fromFile(apkFile)
        }
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
    }
}
