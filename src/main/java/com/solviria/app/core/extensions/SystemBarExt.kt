package com.solviria.app.core.extensions

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat

/**
 * Draws the page under a transparent status bar. Its icons are light on a night page and dark on
 * a day page, so they stay readable.
 */
fun Activity.setTranslucentStatusBarWithLightIcons(isNight: Boolean) {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = !isNight
}

/** Like [setTranslucentStatusBarWithLightIcons], for the navigation bar as well. */
fun Activity.applyNightMode(isNight: Boolean) {
    setTranslucentStatusBarWithLightIcons(isNight)
    window.navigationBarColor = Color.TRANSPARENT
    WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightNavigationBars = !isNight
}
