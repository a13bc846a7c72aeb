package com.solviria.app.core.extensions

import android.app.Activity
import android.view.WindowManager

/**
 * Window flags a page sets before super.onCreate: the window draws the system bar backgrounds;
 * [keepScreenOn] also keeps the screen awake.
 */
fun applyWindowFlags(activity: Activity, keepScreenOn: Boolean) {
    val window = activity.window
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    if (keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
