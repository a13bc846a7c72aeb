/*
 * Walks through the settings page, the night mode page, About and the debug page. open builds and
 * sets up an activity from an intent naming only the request's target activity. Settings must
 * first show follow-system and a checked notification switch. The test then opens the night mode
 * page, turns off follow-system, picks the night option once it is shown, and waits for the stored
 * night mode to read 2. A fresh settings page must then show the dark-mode-on text. About must
 * show the package's versionName, and the debug page must show its title and stay open.
 */
package com.solviria.app.page.config

import android.content.Intent
import android.widget.TextView
import com.readify.app.cn.R
import com.solviria.app.page.about.AboutActivity
import com.solviria.app.page.debug.DebugActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import navigation.NavigationRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.shownTexts

/** The profile's settings page turns night mode on; About shows the version; the debug page opens. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Only the target activity goes into the intent; the request's other contents are not passed.
     */
    private fun <T : android.app.Activity> open(request: NavigationRequest, type: Class<T>): T =
        Robolectric.buildActivity(type, Intent(app, request.targetActivity)).setup().get()

    @Test
    fun nightModeIsTurnedOnAndAboutAndDebugOpen() {
        val settings = open(ConfigActivity.createRoute(), ConfigActivity::class.java)
        val state = settings.findViewById<TextView>(R.id.tvDarkModeState)
        awaitOnMain { state.text.toString().takeIf { it == app.getString(R.string.str_dark_mode_follow_system) } }
        // The notification switch shows the granted permission.
        awaitOnMain { settings.findViewById<android.widget.CompoundButton>(R.id.swNotification).isChecked.takeIf { it } }
        // Clicking the night mode row starts the night mode page, whose intent is taken next.
        settings.findViewById<android.view.View>(R.id.nightModeLayout).performClick()
        val next = awaitOnMain { shadowOf(app).nextStartedActivity }
        val night = Robolectric.buildActivity(NightModeActivity::class.java, next).setup().get()
        night.findViewById<android.widget.CompoundButton>(R.id.tvSettingNightFollow).performClick()
        // The night option is awaited until it is shown after follow-system is clicked, then
        // clicked.
        awaitOnMain { night.findViewById<android.view.View>(R.id.rb_setting_night).takeIf { it.isShown } }.performClick()
        val repository = AppOnBackend.container().appConfigRepository
        // Reads the flow's current value with first() and waits until it is 2 after the choice.
        awaitOnMain { runBlocking { repository.nightModeFlow.first() }.takeIf { it == 2 } }
        // A newly opened settings page must read the saved mode and show the dark-mode-on text.
        awaitOnMain { open(ConfigActivity.createRoute(), ConfigActivity::class.java).findViewById<TextView>(R.id.tvDarkModeState)
            .text.toString().takeIf { it == app.getString(R.string.str_dark_mode_open) } }

        val about = open(NavigationRequest(AboutActivity::class.java), AboutActivity::class.java)
        // orEmpty makes a null versionName compare as the empty string.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
        awaitOnMain { about.findViewById<TextView>(R.id.tvVersion).text.toString().takeIf { it == version } }

        val debug = open(NavigationRequest(DebugActivity::class.java), DebugActivity::class.java)
        assertTrue(app.getString(R.string.debug__debug_page) in shownTexts(debug.window.decorView))
        // The debug page must not close itself on opening.
        assertEquals(false, debug.isFinishing)
    }
}
