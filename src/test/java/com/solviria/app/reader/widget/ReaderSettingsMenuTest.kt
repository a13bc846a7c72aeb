package com.solviria.app.reader.widget

import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import androidx.fragment.app.DialogFragment
import com.solviria.app.reader.page.ReaderOpenTest.Companion.pageText
import com.solviria.app.reader.page.applyFontScale
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import com.solviria.app.reader.preference.navigatorPreferencesDataStore
import org.junit.Assert.assertEquals
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import palette.ColorPalette
import typography.FontSize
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
    fun theFontSizeSliderSizesThePageTextAndTheSizeIsKeptOnReopening() {
        val reader = openBook("size.txt", story)
        reader.nativeNavigator()
        val sizeBefore = ColorPalette.fontSize
        reader.page().requireView().findViewById<View>(R.id.iv_setting).performClick()
        val dialog = reader.dialog<SettingDialogText>("setting_native")
        val slider = awaitOnMain { dialog.view?.findViewById<SeekBar>(R.id.fontSliderView) }
        slider.keyProgressIncrement = 8 // one step of eight sizes
        slider.onKeyDown(KeyEvent.KEYCODE_PLUS, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS))
        // The page's text is set in the larger size.
        val size = ColorPalette.fontSize
        assertEquals(sizeBefore + 8, size)
        assertEquals(size * reader.resources.displayMetrics.scaledDensity, ChapterProvider.bodyPaint().textSize)
        // The size is kept (written in the background) before the reader closes.
        awaitOnMain { runBlocking { reader.navigatorPreferencesDataStore.data.first() }.asMap().values.find { "\"fontSize\":${FontSize.getFactor(size)}" in "$it" } }
        reader.finish()
        AppOnBackend.settle()
        ColorPalette.fontSize = FontSize.DEFAULT_SP // as in a new process
        openBook("size.txt", story).pageText()
        assertEquals(size, ColorPalette.fontSize)
        runBlocking { applyFontScale(FontSize.DEFAULT_SP, 1.0) } // later readers start at the default size
        ColorPalette.fontSize = FontSize.DEFAULT_SP
    }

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
