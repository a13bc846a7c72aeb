/*
 * Screen measurements; the height comes from system resources, not from any activity or window.
 */
package com.solviria.app.core.utils

import android.app.Activity
import android.content.res.Resources

object ScreenUtils {
    /** The display's height in pixels. */
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    fun getStatusBarHeight(activity: Activity): Int = ViewUtils.getStatusBarHeight(activity)
}
