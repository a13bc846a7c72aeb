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

    /** Keeps [view] clear of the navigation bar: its bottom padding is the bar's inset plus [extra]. */
    fun setBottomInset(view: android.view.View, extra: Int = 0) {
        val base = view.paddingBottom
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bottom = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.navigationBars()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, base + bottom + extra)
            insets
        }
        androidx.core.view.ViewCompat.requestApplyInsets(view)
    }

    fun setStatusBarColor(activity: Activity, color: Int) {
        activity.window.statusBarColor = color
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)?.isAppearanceLightStatusBars = isLight(color)
    }

    /** Paints both system bars [color], their icons readable on it. */
    fun setSystemBarColor(activity: Activity, color: Int) = applySystemBarColors(activity, color, color)
}
