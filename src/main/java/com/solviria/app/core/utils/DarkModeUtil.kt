/*
 * Keeps the app's light or dark choice in step across AppCompat, the system UiModeManager and
 * WebViews. setDarkMode takes an integer setting (0 follows the system, 2 is dark, any other value
 * is light), makes it the AppCompat default and, on API 33 and above, also passes it to the system
 * through applyNightMode. isDarkModeEnabled reads that AppCompat default back and, when it follows
 * the system, falls back to the night bits of the context's configuration. applyWebViewDarkMode
 * uses the same configuration check to decide whether to force a WebView dark.
 */
package com.solviria.app.core.utils

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.webkit.WebSettings
import androidx.appcompat.app.AppCompatDelegate
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.solviria.app.core.base.app.BaseApp
import logging.Logger

/**
 * 系统暗黑模式工具类
 */
object DarkModeUtil {

    // 将应用内的模式同步到系统的应用夜间模式
    private fun applyNightMode(mode: Int) {
        // Uses the same integer scheme as setDarkMode: 2 maps to dark, 0 to automatic and any
        // other value to light.
        val uiModeType = when(mode) {
            2 -> UiModeManager.MODE_NIGHT_YES
            0 -> UiModeManager.MODE_NIGHT_AUTO
            else -> UiModeManager.MODE_NIGHT_NO
        }
        try {
            // Failures are logged and swallowed, so the AppCompat default already set by
            // setDarkMode stays in place even if this step fails.
            val uiModeManager = BaseApp.getInstance().getSystemService(UiModeManager::class.java)
            if (uiModeManager == null) {
                Logger.warn("DarkModeUtil", "syncSplashNightMode: UiModeManager unavailable")
                return
            }
            uiModeManager.setApplicationNightMode(uiModeType)
            Logger.debug("DarkModeUtil", "syncSplashNightMode: mode=$uiModeType")
        } catch (e: Exception) {
            Logger.error("DarkModeUtil", "syncSplashNightMode failed", e)
        }
    }

    /**
     * 配置WebView深色模式
     */
    fun applyWebViewDarkMode(context: Context, webSettings: WebSettings) {
        try {
            // If the WebView does not support the feature, the settings are left untouched.
            if (!(WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK))) {
                return
            }
            //判断系统暗黑模式
            val enableDarkMode = isSystemDarkMode(context)
            //兼容WebView的暗黑模式
            Logger.debug("DarkModeUtil", "compatWebViewDarkMode:enableDark=$enableDarkMode")
            WebSettingsCompat.setForceDark(webSettings, if (enableDarkMode) 2 else 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 判断系统暗黑模式
    // 0x30 是掩码，用于屏蔽 uiMode 字段中除了夜间模式外的其他位，
    // 而 Configuration.UI_MODE_NIGHT_YES 表示系统处于夜间模式。
    // ! Configuration.UI_MODE_NIGHT_YES: 它的二进制形式为 0010 0000，即十进制的 32。
    fun isSystemDarkMode(context: Context):Boolean {
        val configuration = context.resources.configuration
        // Example: a uiMode of 0x21 masks to 0x20, which is night yes, so the result is true. A
        // uiMode of 0x11 masks to 0x10, so the result is false.
        return (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }


    fun isNightMode(context: Context): Boolean = isDarkModeEnabled(context)

    fun isDarkModeEnabled(context: Context): Boolean {
        // Reads the process-wide AppCompat default, not any per-activity override. Any mode other
        // than the three listed gives false.
        val mode = AppCompatDelegate.getDefaultNightMode()
        return when (mode) {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> isSystemDarkMode(context)
            AppCompatDelegate.MODE_NIGHT_NO -> false
            AppCompatDelegate.MODE_NIGHT_YES -> true
            else -> false
        }
    }
    fun setDarkMode(mode: Int) {
        when (mode) {
            0 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            2 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applyNightMode(mode)
        }
    }
}
