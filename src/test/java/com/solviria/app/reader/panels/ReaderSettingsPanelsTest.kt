/*
 * Shows the reader's more-settings page inside ReaderHost and flips the first-line-indent and
 * volume-key page-turn switches. It waits for ReaderPreference to store both values, then shows a
 * new page and checks that it reads them back. The indent switch is toggled from whatever was
 * stored before, so the test does not depend on the preference's starting value.
 */
package com.solviria.app.reader.panels

import androidx.databinding.DataBindingUtil
import app.reader.databinding.MoreSettingsBinding
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.widget.ReaderMoreSettingsFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppOnBackend

@RunWith(RobolectricTestRunner::class)
class ReaderSettingsPanelsTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = AppOnBackend.start()
        @AfterClass @JvmStatic fun down() = AppOnBackend.stop()
    }

    private val host = ReaderHost()

    @After fun closeBook() = host.close()

    @Test
    fun moreSettingsKeepFirstLineIndentAndVolumeKeyPageTurn() {
        // Read first so that the expected stored value after the click is its opposite.
        val before = runBlocking { ReaderPreference.getFirstLineIndentEnabled() }
        val page = host.show(ReaderMoreSettingsFragment.create())
        val binding = DataBindingUtil.getBinding<MoreSettingsBinding>(page.requireView())!!
        // One switch is clicked and the other is set directly, so both a click and a programmatic
        // change must reach the stored preference.
        binding.switchFirstLineIndent.performClick()
        binding.switchVolumeKeyPageTurn.isChecked = true
        // Waits until the stored indent differs from before; the next wait passes only once
        // volume-key page turn reads true.
        AppOnBackend.awaitOnMain { runBlocking { ReaderPreference.getFirstLineIndentEnabled() }.takeIf { it != before } }
        AppOnBackend.awaitOnMain { runBlocking { ReaderPreference.getVolumeKeyPageTurnEnabled() }.takeIf { it } }
        // Opened again, the page shows what was kept.
        val again = DataBindingUtil.getBinding<MoreSettingsBinding>(host.show(ReaderMoreSettingsFragment.create()).requireView())!!
        assertEquals(!before, again.switchFirstLineIndent.isChecked)
        assertTrue(again.switchVolumeKeyPageTurn.isChecked)
    }
}
