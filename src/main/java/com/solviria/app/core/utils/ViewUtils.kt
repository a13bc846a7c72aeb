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

    fun setStatusBarIconStyle(activity: Activity, style: IconStyle) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)?.isAppearanceLightStatusBars = style == IconStyle.Dark
    }

    fun setNavigationBarIconStyle(activity: Activity, style: IconStyle) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)?.isAppearanceLightNavigationBars = style == IconStyle.Dark
    }

    fun applyBottomOffset(view: View, extra: Int = 0) = setBottomInset(view, extra)

    /** Keeps [view] below the status bar: its top padding is the bar's inset. */
    fun applyStatusBarOffset(view: View) {
        val base = view.paddingTop
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val top = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, base + top, v.paddingRight, v.paddingBottom)
            insets
        }
        androidx.core.view.ViewCompat.requestApplyInsets(view)
    }

    /** Full screen: the system bars hide and come back with a swipe. */
    fun hideSystemBars(activity: Activity) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)?.apply {
            systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        }
    }

    fun showSystemBars(activity: Activity) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            ?.show(androidx.core.view.WindowInsetsCompat.Type.systemBars())
    }

    /** The reader's window: drawn under transparent system bars with dark icons. */
    fun setupWindow(activity: Activity) = setSystemBarStyle(activity, IconStyle.Dark, IconStyle.Dark)
    /** Paints both system bars [color], their icons readable on it. */
    fun setSystemBarColor(activity: Activity, color: Int) = applySystemBarColors(activity, color, color)
    /** Fades [view]'s solid background out toward its top edge: its colour at the bottom, transparent at the top. */
    fun reduceHeightToTransparent(view: View) {
        val color = (view.background as? android.graphics.drawable.ColorDrawable)?.color ?: return
        view.background = android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(color, Color.TRANSPARENT),
        )
    }
}
