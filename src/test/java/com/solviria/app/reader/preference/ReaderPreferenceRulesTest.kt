/*
 * Checks two ReaderPreference rules against the app backend, which starts once before the class,
 * settles after each test and stops after the class. First, custom background colours are stored
 * separately for day and night and feed one shared recent list. Second, switching the PDF colour
 * mode carries a chosen preset background image over to the matching shade. Because preferences
 * persist between tests, the second test clears the image first and restores the white mode and
 * empty image at the end.
 */
package com.solviria.app.reader.preference

import kotlinx.coroutines.runBlocking
import theme.ColorMode
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppOnBackend

@RunWith(RobolectricTestRunner::class)
class ReaderPreferenceRulesTest {
    @After fun settle() = AppOnBackend.settle()

    companion object {
        @BeforeClass @JvmStatic fun up() = AppOnBackend.start()
        @AfterClass @JvmStatic fun down() = AppOnBackend.stop()
    }

    @Test
    fun customBackgroundColoursAreKeptPerHalfAndTheRecentOnesNewestFirstSixAtMost() = runBlocking {
        (1..7).forEach { ReaderPreference.saveCustomBackgroundColor(it, isNight = false) }
        ReaderPreference.saveCustomBackgroundColor(3, isNight = true)
        // The day colour is the last of the seven day saves, so 7; the later night save of 3 is
        // kept apart and does not overwrite it.
        assertEquals(7, ReaderPreference.getCustomBackgroundColor(false))
        assertEquals(3, ReaderPreference.getCustomBackgroundColor(true))
        // The recent list is newest first with no duplicates: the night save of 3 moves 3 to the
        // front, ahead of 7, 6, 5, 4, 2. Colour 1 is the oldest entry and drops off because the
        // list holds six at most.
        assertEquals(listOf(3, 7, 6, 5, 4, 2), ReaderPreference.getRecentCustomBackgroundColors())
    }

    @Test
    fun aPdfColourModeTakesAChosenPresetImageIntoItsShadeAndSwitchesNoneOn() = runBlocking {
        // Starts from no image so that the empty-href check below does not depend on what an
        // earlier test left behind.
        ReaderPreference.clearBackgroundImage()
        ReaderPreference.savePdfColorModeForNonPdf(ColorMode.BlackMode)
        ReaderPreference.savePdfColorModeForNonPdf(ColorMode.WhiteMode)
        // Switching modes with no image chosen must not switch a preset on, so the href stays
        // empty.
        assertEquals("", ReaderPreference.getBackgroundImageHref())
        ReaderPreference.saveBackgroundImage(ColorMode.WhiteMode, "background/ic_reader_bg_image_white_two.webp")
        ReaderPreference.savePdfColorModeForNonPdf(ColorMode.BlackMode)
        // The white preset "two" is expected to become the black preset "two" once the mode turns
        // black.
        assertEquals("background/ic_reader_bg_image_black_two.webp", ReaderPreference.getBackgroundImageHref())
        ReaderPreference.clearBackgroundImage()
        ReaderPreference.saveColorMode(ColorMode.WhiteMode)
    }
}
