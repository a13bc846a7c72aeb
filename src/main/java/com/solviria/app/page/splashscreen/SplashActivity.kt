/*
 * Shows the launch screen and leaves navigation to SplashViewModel. canProceedOnCreate installs
 * the androidx splash screen on Android 13 and newer. initView hides the title bar and, when that
 * splash exists, ties its keep-on-screen condition to keepOnScreen. initView reads the splash
 * handle that canProceedOnCreate stores, so that hook has to have run first for the condition to
 * be set. shouldContinueAfterSuper finishes an instance that was only brought to the front of an
 * existing task.
 */
package com.solviria.app.page.splashscreen

import android.content.Intent
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.data.repository.upgrade.INoUpgradeDialog
import app.ui.binding.ActivitySplashBinding
import logging.Logger

/**
 * Splash page
 */
class SplashActivity :
    BaseVMActivity<ActivitySplashBinding, SplashViewModel>(R.layout.activity_splash),
    INoUpgradeDialog {

    companion object {

        // Keeps the system splash screen visible while this returns true.
        @JvmStatic
        private fun shouldKeepOnScreen(activity: SplashActivity): Boolean = activity.keepOnScreen
    }

    override fun getBindingVariableId(): Int {
        return 65
    }

    private var splashScreen: SplashScreen? = null
    /**
     * True below API 33 (TIRAMISU). For example, on SDK 31 splashScreen stays null and no
     * keep-on-screen condition is ever registered.
     */
    private val shouldAvoidSplashScreen = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
    private var keepOnScreen: Boolean = true

    override fun getNavigationBarColor(): Int =
        ContextCompat.getColor(this, R.color.splash_navigation_bar_background)

    override fun getStatusBarColor(): Int =
        ContextCompat.getColor(this, R.color.splash_screen_background)

    override fun initView() {
        titleBar.setVisibility(View.GONE)
        // Skips the condition if the API level is too low or canProceedOnCreate left splashScreen
        // null.
        val avoidSplashScreen = shouldAvoidSplashScreen || splashScreen == null
        Logger.debug(
            logTag,
            "initView : shouldAvoidSplashScreen=$shouldAvoidSplashScreen, splashScreen=$splashScreen, avoidSplashScreen=$avoidSplashScreen"
        )
        if (avoidSplashScreen) {
            return
        }
        // The splash library checks this condition again before drawing, so the system splash
        // stays up for as long as keepOnScreen stays true.
        splashScreen?.setKeepOnScreenCondition { SplashActivity.shouldKeepOnScreen(this) }
    }

    override fun observeViewModel() {
    }

    override fun shouldContinueAfterSuper(): Boolean {
        Logger.debug(logTag, "shouldContinueAfterInvokeSuperOnCreate")
        // This flag is set when the launch only brings an already running task forward. Finishing
        // here and returning false avoids building a second splash over it.
        if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            Logger.debug(logTag, "shouldContinueAfterInvokeSuperOnCreate FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0")
            finish()
            return false
        }
        return true
    }

    override fun canProceedOnCreate(): Boolean {
        Logger.debug(logTag, "shouldContinueBeforeInvokeSuperOnCreate")
        // Stores null on older APIs, so splashScreen is non-null only where installSplashScreen
        // actually ran.
        splashScreen = if (shouldAvoidSplashScreen) {
            null
        } else {
            installSplashScreen()
        }
        return true
    }

}
