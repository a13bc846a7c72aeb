package com.solviria.app.core.permission.permissionimpls

import android.app.Activity
import android.content.Context

/** A permission the app asks for at run time: how to read it and how to ask for it. */
interface AppPermission {
    fun isGranted(context: Context): Boolean

    /** Opens the system prompt or settings page for this permission. */
    fun request(activity: Activity)
}
