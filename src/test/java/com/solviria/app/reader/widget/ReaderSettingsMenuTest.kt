package com.solviria.app.reader.widget

import android.view.View
import androidx.fragment.app.DialogFragment
import com.solviria.app.reader.R
import com.solviria.app.core.R as CoreR
import com.solviria.app.reader.page.ReaderActivity
import com.solviria.app.reader.page.ReaderOpenTest.Companion.nativeNavigator
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import com.solviria.app.reader.page.ReaderViewModel
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain

/** The reader's settings as its menus open them, on an open TXT book. */
@RunWith(RobolectricTestRunner::class)
class ReaderSettingsMenuTest {
    @After fun settle() = AppOnBackend.settle()

    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    private val story = (1..40).joinToString("\n") { "Paragraph $it of a story that is long enough to wrap." }.toByteArray()

    private fun ReaderActivity.page() = supportFragmentManager.findFragmentByTag("reader_fragment")!!

    private inline fun <reified D : DialogFragment> ReaderActivity.dialog(tag: String): D =
        awaitOnMain { page().childFragmentManager.findFragmentByTag(tag) as? D }

    @Test
    fun aSleepTimerIsSetFromTheMoreMenu() {
        val reader = openBook("timer.txt", story)
        reader.nativeNavigator()
        reader.page().requireView().findViewById<View>(R.id.iv_more).performClick()
        val menu = reader.dialog<ReaderMoreMenuDialog>("reader_more_menu")
        menu.requireView().findViewById<View>(R.id.menu_timer).performClick()
        val timer = reader.dialog<TimerDialog>("timer_dialog")
        timer.requireView().findViewById<View>(CoreR.id.llTimer30).performClick()
        val tts = ViewModelProvider(reader)[ReaderViewModel::class.java].ttsViewModel!!
        awaitOnMain { tts.timerManager.timerUiState.value.takeIf { it.isTimerRunning } }
        assertTrue(tts.timerManager.timerUiState.value.totalMinutes == 30)
    }
}
