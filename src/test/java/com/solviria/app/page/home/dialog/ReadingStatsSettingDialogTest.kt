/*
 * Shows ReadingStatsSettingDialog over a bare AppCompatActivity and presses save without changing
 * the starting goal of 60. It then checks that 60 reaches the listener and is kept as today's
 * target in the reading-stat repository. That repository is reached through the app container.
 */
package com.solviria.app.page.home.dialog

import androidx.appcompat.app.AppCompatActivity
import com.solviria.app.R
import com.readify.app.cn.R as AppR
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.di.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ReadingStatsSettingDialogTest {
    @Test
    fun savingTheGoalKeepsItForTheHomeStatsAndTellsTheCaller() = runBlocking {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The app theme is set before setup creates the activity, so the dialog's views inflate
        // against it.
        controller.get().setTheme(AppR.style.Theme_Readify)
        val activity = controller.setup().get()
        var saved = 0
        val dialog = ReadingStatsSettingDialog.newInstance(60).setOnTargetChangedListener { saved = it }
        dialog.showDialog(activity.supportFragmentManager)
        // Idling the main looper lets the dialog's fragment transaction run, so requireView has a
        // view to return.
        ShadowLooper.idleMainLooper()

        dialog.requireView().findViewById<android.view.View>(R.id.saveBtn).performClick()
        ShadowLooper.idleMainLooper()

        // The container is cast to AppContainer to reach getReadingStatRepository.
        val container = BaseApp.getInstance().getAppContainer() as AppContainer
        assertEquals(60, saved)
        assertEquals(60, container.getReadingStatRepository().getTodayReadingStatForHome().targetReadingTime)
    }
}
