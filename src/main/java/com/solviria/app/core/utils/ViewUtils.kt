package com.solviria.app.core.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import androidx.core.view.WindowCompat

object ViewUtils {
    /** Transparent system bars (the page draws under them) with icons of the given styles. */
    fun setSystemBarStyle(activity: Activity, statusIcons: IconStyle, navigationIcons: IconStyle) {
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            isAppearanceLightStatusBars = statusIcons == IconStyle.Dark
            isAppearanceLightNavigationBars = navigationIcons == IconStyle.Dark
        }
    }

    /** Solid bar colours; icons go dark on light colours and light on dark ones. */
    fun applySystemBarColors(activity: Activity, statusColor: Int, navigationColor: Int) {
        val window = activity.window
        window.statusBarColor = statusColor
        window.navigationBarColor = navigationColor
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            isAppearanceLightStatusBars = isLight(statusColor)
            isAppearanceLightNavigationBars = isLight(navigationColor)
        }
    }

    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** Rounds the view's corners to [radius] pixels, clipping its content. */
    fun setCornerRadius(view: View, radius: Float) {
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) = outline.setRoundRect(0, 0, v.width, v.height, radius)
        }
        view.clipToOutline = true
    }

    fun setCornerRadius(view: View, radius: Int) = setCornerRadius(view, radius.toFloat())

    private fun isLight(color: Int): Boolean =
        (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 >= 128
}
