/*
 * Drives the reader's settings menus by touch on open books and checks both the effect on the page
 * and that the choice is stored and restored. Most books are a forty-paragraph TXT story, with one
 * EPUB and one PDF. Most tests run in one order: change a setting in the dialog, wait for the page
 * to lay out or colour again, and wait for the stored value. Then they finish the reader, reset
 * the shared ColorPalette or ClickToPageSettings fields as a new process would have them, reopen
 * the same file and check the value came back. The backend starts once for the class and is
 * settled after each test, and tests then write defaults back so later tests start from them.
 */
package com.solviria.app.reader.widget

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.reader.databinding.FragmentCustomBackgroundBinding
import org.robolectric.Shadows.shadowOf
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import androidx.fragment.app.DialogFragment
import com.solviria.app.reader.page.ReaderOpenTest.Companion.pageText
import com.solviria.app.reader.page.applyFontScale
import com.solviria.app.reader.page.applyTextJustify
import com.solviria.app.reader.page.applyPageMargin
import com.solviria.app.reader.page.saveClickToPage
import com.solviria.app.reader.preference.ReaderPreference
import androidx.databinding.DataBindingUtil
import app.reader.databinding.MoreSettingsBinding
import readconfig.ClickToPageSettings
import app.reader.databinding.FragmentFontColorBinding
import app.reader.databinding.SettingsMainFragmentBinding
import app.reader.databinding.ColorPickerBaseBinding
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import app.reader.databinding.FragmentGestureSelectionBinding
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.page.saveFontPath
import com.solviria.app.reader.preference.readerDataStore
import testing.tapText
import testing.touch
import testing.touchCentre
import testing.touchText
import android.widget.TextView
import java.io.File
import app.reader.databinding.FragmentSpacingSettingBinding
import android.graphics.drawable.ColorDrawable
import theme.ColorMode
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import com.solviria.app.reader.preference.navigatorPreferencesDataStore
import org.junit.Assert.assertEquals
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import palette.ColorPalette
import app.readbook.ReadBookController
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
import org.robolectric.annotation.GraphicsMode
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain

/** The reader's settings as its menus open them, on an open TXT book. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured in its size
@org.robolectric.annotation.Config(qualifiers = "w360dp-h800dp") // a phone's screen, which the settings dialog fits
class ReaderSettingsMenuTest {
    /**
     * Tests also call settle before they write defaults back, so the closed reader's own pending
     * writes land first and cannot overwrite those defaults.
     */
    @After fun settle() = AppOnBackend.settle()

    /**
     * One backend serves every test in the class.
     */
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    /** A finger on [bar] where it shows [progress]. */
    private fun slideTo(bar: SeekBar, progress: Int) {
        // The usable track is the bar's width less its padding on both sides.
        val track = bar.width - bar.paddingLeft - bar.paddingRight
        // Maps progress linearly onto the track at mid height. For example, a 400 px bar with 20
        // px padding on each side, min 0, max 40 and progress 10 is touched at 20 + 360 × 10 / 40
        // = 110 px.
        touch(bar, bar.paddingLeft + track * (progress - bar.min).toFloat() / (bar.max - bar.min), bar.height / 2f)
    }

    /**
     * Long enough that the chapter takes several pages, so any layout change shows in how much
     * text the first page holds.
     */
    private val story = (1..40).joinToString("\n") { "Paragraph $it of a story that is long enough to wrap." }.toByteArray()

    /**
     * The fragment whose child fragment manager hosts the settings, more-menu and timer dialogs.
     */
    private fun ReaderActivity.page() = supportFragmentManager.findFragmentByTag("reader_fragment")!!

    /**
     * The safe cast gives null until a fragment of type D sits under the tag, and the wait keeps
     * polling while it is null.
     */
    private inline fun <reified D : DialogFragment> ReaderActivity.dialog(tag: String): D =
        awaitOnMain { page().childFragmentManager.findFragmentByTag(tag) as? D }

    @Test
    fun theFontSizeSliderRelaysThePageAndTheSizeIsKeptOnReopening() {
        runBlocking { applyFontScale(FontSize.DEFAULT_SP, 1.0) } // the kept size starts at the default
        val reader = openBook("size.txt", story)
        val firstPage = reader.pageText()
        // The page count before the change, compared again after the size grows.
        val pages = ReadBookController.curChapter!!.pageSize
        val sizeBefore = ColorPalette.fontSize
        // The settings button is in the reader fragment's view, not in the activity's own layout.
        touchCentre(reader.page().requireView().findViewById(R.id.iv_setting))
        // The native TXT page's settings dialog is tagged setting_native, while the EPUB and PDF
        // tests look for their own tags.
        val dialog = reader.dialog<SettingDialogText>("setting_native")
        val slider = awaitOnMain { dialog.view?.findViewById<SeekBar>(R.id.fontSliderView) }
        slideTo(slider, slider.progress + 8) // eight sizes larger
        // The page is laid out again in the larger text: it holds less, the chapter takes more pages.
        val size = ColorPalette.fontSize
        // One slider step is one sp, so eight steps add eight to the size.
        assertEquals(sizeBefore + 8, size)
        // The body paint gets the size in pixels, sp times scaledDensity; for example, 24 sp at
        // 2.0 gives 48 px.
        assertEquals(size * reader.resources.displayMetrics.scaledDensity, ChapterProvider.bodyPaint().textSize)
        awaitOnMain { reader.pageText().takeIf { it.length < firstPage.length } }
        // The larger text spreads the same chapter over more pages.
        assertTrue(ReadBookController.curChapter!!.pageSize > pages)
        // The size is kept (written in the background) before the reader closes.
        awaitOnMain { runBlocking { reader.navigatorPreferencesDataStore.data.first() }.asMap().values.find { "\"fontSize\":${FontSize.getFactor(size)}" in "$it" } }
        reader.finish()
        AppOnBackend.settle()
        // Without this reset the reopened reader could show the size left in memory, and the check
        // would not prove the size was read back.
        ColorPalette.fontSize = FontSize.DEFAULT_SP // as in a new process
        openBook("size.txt", story).pageText()
        awaitOnMain { ColorPalette.fontSize.takeIf { it == size } } // restored as the reader opens
        AppOnBackend.settle() // the reader's own writes first
        runBlocking { applyFontScale(FontSize.DEFAULT_SP, 1.0) } // later readers start at the default size
        ColorPalette.fontSize = FontSize.DEFAULT_SP
    }

    @Test
    fun moreSettingsFromTheSettingsDialogSetThePageAndAreKept() {
        runBlocking { applyTextJustify(true); saveClickToPage(true) } // justified, taps turn pages
        // The in-memory flag matches the stored one, so the first layout is justified.
        ColorPalette.textJustify = true
        val reader = openBook("more.txt", story)
        // Gives the end of a wrapped line that does not close a paragraph. Under justification its
        // last column ends further right, so the end moves left once lines turn ragged.
        fun lineEnd() = reader.nativeNavigator().readView!!.curPage.textPage!!.lines.first { !it.isParagraphEnd }.columns.last().end
        val justifiedEnd = lineEnd()
        touchCentre(reader.page().requireView().findViewById(R.id.iv_setting))
        val dialog = reader.dialog<SettingDialogText>("setting_native")
        // Opens the more-settings page inside the same dialog.
        touchCentre(awaitOnMain { dialog.view?.findViewById<View>(R.id.ll_more_settings) })
        // The more-settings page is a child fragment of the settings dialog, found by its type.
        val more = awaitOnMain { dialog.childFragmentManager.fragments.filterIsInstance<ReaderMoreSettingsFragment>().firstOrNull()?.view }
        val binding = DataBindingUtil.getBinding<MoreSettingsBinding>(more)!!
        awaitOnMain { binding.tvLabelFive.text.takeIf { it.isNotEmpty() } } // the kept values shown
        // Turns justification off, then tap-to-turn off.
        touchCentre(binding.switchAlignBothEnds)
        touchCentre(binding.switchTapPageTurn)
        // The page is laid out again with ragged lines, and taps no longer turn it.
        awaitOnMain { lineEnd().takeIf { it < justifiedEnd } }
        // The in-memory switch is checked first, then the stored preference.
        awaitOnMain { ClickToPageSettings.supported.takeIf { !it } }
        awaitOnMain { runBlocking { ReaderPreference.getNativeClickToPage() }.takeIf { !it } }
        reader.finish()
        AppOnBackend.settle()
        // Both are set back on, as a fresh process starts, so the checks after reopening pass only
        // if the stored off values were read.
        ColorPalette.textJustify = true // as in a new process
        ClickToPageSettings.supported = true
        openBook("more.txt", story).nativeNavigator()
        awaitOnMain { ClickToPageSettings.supported.takeIf { !it } }
        assertEquals(false, ColorPalette.textJustify)
        AppOnBackend.settle()
        // Puts justification and tap-to-turn back on for later tests.
        runBlocking { applyTextJustify(true); saveClickToPage(true) }
    }

    @Test
    fun theScreenLockTimeChosenFromMoreSettingsIsShownAndKeepsTheScreenOn() {
        val reader = openBook("lock.txt", story)
        reader.nativeNavigator()
        // settingsPage opens the dialog at its main page, and the more-settings row there opens
        // the more page.
        touchCentre(reader.settingsPage().llMoreSettings)
        val dialog = reader.dialog<SettingDialogText>("setting_native")
        // Waits for the more page to be shown again, as it is after coming back from the
        // lock-screen page.
        fun more() = awaitOnMain { dialog.childFragmentManager.fragments.filterIsInstance<ReaderMoreSettingsFragment>().firstOrNull()?.view?.takeIf { it.isShown } }
        // The infix and binds tighter than !=, so this tests (flags and FLAG_KEEP_SCREEN_ON) != 0.
        fun keepsScreenOn() = reader.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        // Always on comes first and sets the flag, so Follow system after it shows the flag being
        // cleared rather than never set.
        for ((choice, on) in listOf("Always on" to true, "Follow system" to false)) {
            touchCentre(more().findViewById(R.id.ll_lock_screen_time))
            // The lock-screen page, found by fragment type among the dialog's children.
            val page = awaitOnMain { dialog.childFragmentManager.fragments.filterIsInstance<ReaderLockScreenSettingFragment>().firstOrNull()?.view }
            awaitOnMain { touchText(page, choice).takeIf { it } }
            // The open reader applies the choice, which the page marks as kept.
            awaitOnMain { keepsScreenOn().takeIf { it == on } }
            // The chosen option's text is drawn in the selected colour.
            awaitOnMain { testing.allViews(page).find { it is TextView && it.text == choice && it.currentTextColor == reader.getColor(R.color.reader_color_lock_screen_selected) } }
            // Goes back to the more page, whose label must then name the choice.
            touchCentre(page.findViewById(R.id.ll_back))
            awaitOnMain { DataBindingUtil.getBinding<MoreSettingsBinding>(more())!!.tvLabelFive.text.takeIf { it == choice } }
        }
    }

    /** The settings dialog's font colour page, opened from its entry. */
    private fun ReaderActivity.fontColourPage(): FragmentFontColorBinding {
        // Opens the settings dialog, whose font colour preview then opens the colour page.
        touchCentre(page().requireView().findViewById(R.id.iv_setting))
        val dialog = dialog<SettingDialogText>("setting_native")
        touchCentre(awaitOnMain { dialog.view?.findViewById<View>(R.id.fl_font_color_preview) })
        val page = awaitOnMain { dialog.childFragmentManager.fragments.filterIsInstance<FontColorFragment>().firstOrNull()?.view }
        // The page's data binding, through which the tests reach its switch and its button.
        return DataBindingUtil.getBinding(page)!!
    }

    @Test
    fun aFontColourFromTheSettingsDialogColoursThePageAndIsSaved() {
        // The colour the reader uses while the font colour is automatic.
        val auto = RuntimeEnvironment.getApplication().getColor(R.color.reader_color_reader_text)
        runBlocking { ReaderPreference.saveFontColor(true, auto) } // the automatic colour first
        val reader = openBook("colour.txt", story)
        val first = reader.pageText()
        // Turns one page forward, so the test can tell whether applying the colour moves the
        // reader.
        awaitOnMain { reader.nativeNavigator().goForward(false).takeIf { it } }
        // The second page's text, which differs from the first page's.
        val second = awaitOnMain { reader.pageText().takeIf { it != first } }
        val binding = reader.fontColourPage()
        touchCentre(awaitOnMain { binding.switchAuto.takeIf { it.isChecked } }) // off: the slider's colour
        touchCentre(binding.btnApplyColor)
        // The page's text takes the colour, and it is saved; the reader stays on its page.
        val colour = awaitOnMain { ColorPalette.textColor.takeIf { it != auto } }
        assertEquals(second, reader.pageText())
        // The stored font colour must equal the one drawn on the page.
        awaitOnMain { runBlocking { ReaderPreference.getFontColor() }.takeIf { it == colour } }
        assertEquals(false, runBlocking { ReaderPreference.isFontColorAuto() })
        AppOnBackend.settle()
        runBlocking { ReaderPreference.saveFontColor(true, auto) } // later readers start automatic
        // Resets the in-memory colour along with the stored one.
        ColorPalette.textColor = auto
    }

    /** The settings dialog's main page, opened from the page's settings button. */
    private fun ReaderActivity.settingsPage(): SettingsMainFragmentBinding {
        touchCentre(page().requireView().findViewById(R.id.iv_setting))
        val dialog = dialog<SettingDialogText>("setting_native")
        // The main page is a child fragment of the settings dialog, found by its type.
        val main = awaitOnMain { dialog.childFragmentManager.fragments.filterIsInstance<SettingsMainFragment>().firstOrNull()?.view }
        return DataBindingUtil.getBinding(main)!!
    }

    /**
     * Null unless the read view's background is a ColorDrawable.
     */
    private fun ReaderActivity.pageBackground() = (nativeNavigator().readView!!.background as? ColorDrawable)?.color

    @Test
    fun aColourSwatchColoursThePageBackgroundAndIsKeptOnReopening() {
        // Starts from white mode, so the page is not green before the swatch is touched.
        runBlocking { ReaderPreference.saveColorMode(ColorMode.WhiteMode) }
        val reader = openBook("background.txt", story)
        val green = reader.getColor(R.color.reader_color_bg_green)
        // Waits for a background that is not yet green, so the later check shows a change.
        awaitOnMain { reader.pageBackground()?.takeIf { it != green } }
        touchCentre(reader.settingsPage().colorGreen)
        // Drawn once it is kept (the page is coloured after the write).
        awaitOnMain { reader.pageBackground()?.takeIf { it == green } }
        reader.finish()
        AppOnBackend.settle()
        // Both palette fields are cleared, so the reopened page can only be green if the stored
        // choice was read.
        ColorPalette.backgroundColor = 0 // as in a new process
        ColorPalette.background = null
        val again = openBook("background.txt", story)
        awaitOnMain { again.pageBackground()?.takeIf { it == green } }
        AppOnBackend.settle()
        runBlocking { ReaderPreference.saveColorMode(ColorMode.WhiteMode) } // later readers start white
    }

    @Test
    fun aCustomColourColoursThePageAndIsKeptOnReopening() {
        val reader = openBook("custom.txt", story)
        reader.nativeNavigator()
        // The custom swatch opens the colour picker page.
        touchCentre(reader.settingsPage().colorCustom)
        val dialog = reader.dialog<SettingDialogText>("setting_native")
        val page = awaitOnMain { dialog.childFragmentManager.fragments.filterIsInstance<CustomBackgroundColorFragment>().firstOrNull()?.view }
        // Saves the picker's current colour unchanged, and the test then reads back whatever was
        // stored.
        touchCentre(DataBindingUtil.getBinding<ColorPickerBaseBinding>(page)!!.btnSaveColor)
        // The colour is saved and switched on, and the page drawn in it.
        fun stored() = runBlocking { BaseApp.getInstance().readerDataStore.data.first() }
        // Saving switches the custom colour on as well as storing it.
        awaitOnMain { stored()[booleanPreferencesKey("custom_background_color_active")]?.takeIf { it } }
        // The stored colour, which the page must then be drawn in.
        val colour = stored()[intPreferencesKey("custom_background_color")]!!
        awaitOnMain { reader.pageBackground()?.takeIf { it == colour } }
        reader.finish()
        AppOnBackend.settle()
        // Both palette fields are cleared, as in a new process.
        ColorPalette.background = null // as in a new process
        ColorPalette.backgroundColor = 0
        val again = openBook("custom.txt", story)
        // Reopened, the page is drawn in the stored colour.
        awaitOnMain { again.pageBackground()?.takeIf { it == colour } }
        AppOnBackend.settle()
        runBlocking { ReaderPreference.setCustomBackgroundColorActive(false, false) } // later readers in the colour mode's
    }

    /** The colour of the image under the page's text (0 when the page has none). */
    private fun imageUnderThePage() = (ColorPalette.background as? BitmapDrawable)?.bitmap?.getPixel(0, 0) ?: 0

    @Test
    fun aPresetBackgroundImageLiesUnderThePageAndIsKeptOnReopening() {
        runBlocking { ReaderPreference.saveColorMode(ColorMode.WhiteMode) }
        val reader = openBook("image.txt", story)
        reader.nativeNavigator()
        // The second preset image of the current white mode.
        touchCentre(reader.settingsPage().backgroundImageTwo)
        // The white mode's second image (background/ic_reader_bg_image_white_two.webp), under a scrim.
        val imageTwo = 0xFFE6E1D6.toInt()
        // Both the image's first pixel and a tint alpha of 24 percent must be in place.
        awaitOnMain { imageUnderThePage().takeIf { it == imageTwo && ColorPalette.backgroundTintAlphaPercent == 24 } }
        reader.finish()
        AppOnBackend.settle()
        // Only the image is cleared, so the reopened reader must load it again.
        ColorPalette.background = null // as in a new process
        val again = openBook("image.txt", story)
        awaitOnMain { imageUnderThePage().takeIf { it == imageTwo } }
        // The plain colour takes the image away.
        touchCentre(again.settingsPage().backgroundColor)
        // A plain colour background is drawn, and no image is left under the page.
        awaitOnMain { again.pageBackground()?.takeIf { imageUnderThePage() == 0 } }
        AppOnBackend.settle()
    }

    @Test
    fun anImageFromThePhotosIsAppliedUnderThePageAndIsKeptOnReopening() {
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "photo.png")
        val blue = 0xFF3366AA.toInt()
        // A 20 by 30 bitmap filled with one colour and saved as PNG, which is lossless, so any
        // pixel reads back as blue.
        photo.outputStream().use { Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(blue) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val reader = openBook("photo.txt", story)
        reader.nativeNavigator()
        touchCentre(reader.settingsPage().backgroundCustom)
        val dialog = reader.dialog<SettingDialogText>("setting_native")
        val page = awaitOnMain { dialog.childFragmentManager.fragments.filterIsInstance<CustomBackgroundImageFragment>().firstOrNull()?.view }
        val binding = DataBindingUtil.getBinding<FragmentCustomBackgroundBinding>(page)!!
        // Upload opens the photo picker; the picked photo is previewed on the page.
        binding.cardUpload.performClick()
        // The picker intent the upload card started; Robolectric only records it, so the test
        // answers it.
        val pick = shadowOf(reader).nextStartedActivityForResult
        // Hands back the photo's file URI as the picked result.
        shadowOf(reader).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The preview already lies under the page before the photo is applied.
        awaitOnMain { imageUnderThePage().takeIf { it == blue } }
        touchCentre(binding.btnApplyBackground)
        // The applied photo is listed among the recent images, its thumbnail drawn from the kept copy.
        awaitOnMain { testing.allViews(binding.rvRecentImages).filterIsInstance<android.widget.ImageView>()
            .firstOrNull { (it.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == blue } }
        val key = stringPreferencesKey("custom_background_image")
        // The stored image value must contain bg_.
        awaitOnMain { runBlocking { BaseApp.getInstance().readerDataStore.data.first() }[key]?.takeIf { "bg_" in it } }
        reader.finish()
        AppOnBackend.settle()
        // Cleared, so the reopened reader has to load the image from storage.
        ColorPalette.background = null // as in a new process
        openBook("photo.txt", story)
        awaitOnMain { imageUnderThePage().takeIf { it == blue } }
        AppOnBackend.settle()
        // Removes the stored image, so later readers open without it.
        runBlocking { BaseApp.getInstance().readerDataStore.edit { it.remove(key) } } // later readers without the image
    }

    @Test
    fun aLineSpacingPresetRelaysThePageAndIsKeptOnReopening() {
        // Starts from a line height of 1.0.
        runBlocking { ReaderPreference.setLineHeight(1.0) } // the default spacing first
        val reader = openBook("spacing.txt", story)
        val firstPage = reader.pageText()
        // The fourth spacing preset, which the check below expects to store a line height of 2.0.
        touchCentre(reader.settingsPage().lineSpacing4)
        // The lines spread out: the page holds less, and the spacing is kept.
        awaitOnMain { reader.pageText().takeIf { it.length < firstPage.length } }
        // The palette's spacing after the change, which the reopened reader must restore.
        val spacing = ColorPalette.lineSpacing
        awaitOnMain { runBlocking { reader.navigatorPreferencesDataStore.data.first() }.asMap().values.find { "\"lineHeight\":2.0" in "$it" } }
        reader.finish()
        AppOnBackend.settle()
        // Zeroed, as in a new process.
        ColorPalette.lineSpacing = 0 // as in a new process
        openBook("spacing.txt", story).pageText()
        awaitOnMain { ColorPalette.lineSpacing.takeIf { it == spacing } }
        AppOnBackend.settle()
        runBlocking { ReaderPreference.setLineHeight(1.0) }
    }

    @Test
    fun theSpacingPageSpacesTheParagraphsAndTheSpacingIsKept() {
        // Starts from a paragraph spacing of 1.5.
        runBlocking { ReaderPreference.setParagraphSpacing(1.5) } // the default spacing first
        val reader = openBook("paragraphs.txt", story)
        val firstPage = reader.pageText()
        // On the main page this entry opens the spacing page, and the margin test reaches that
        // page the same way.
        touchCentre(reader.settingsPage().lineSpacing5)
        val dialog = reader.dialog<SettingDialogText>("setting_native")
        val page = awaitOnMain { dialog.childFragmentManager.fragments.filterIsInstance<SpacingSettingFragment>().firstOrNull()?.view }
        val slider = DataBindingUtil.getBinding<FragmentSpacingSettingBinding>(page)!!.paragraphSpacingSeekBar
        // One step is 0.1, so five steps take 1.5 to 2.0.
        slideTo(slider, slider.progress + 5) // from 1.5 to 2.0
        awaitOnMain { reader.pageText().takeIf { it.length < firstPage.length } }
        // The stored value must read 2.0 exactly.
        awaitOnMain { runBlocking { reader.navigatorPreferencesDataStore.data.first() }.asMap().values.find { "\"paragraphSpacing\":2.0" in "$it" } }
        reader.finish()
        AppOnBackend.settle()
        runBlocking { ReaderPreference.setParagraphSpacing(1.5) }
    }

    @Test
    fun theMarginSliderSetsTheMarginAndItIsKeptOnReopeningEvenAtNone() {
        val reader = openBook("margin.txt", story)
        val firstPage = reader.pageText()
        touchCentre(reader.settingsPage().lineSpacing5)
        val dialog = reader.dialog<SettingDialogText>("setting_native")
        val page = awaitOnMain { dialog.childFragmentManager.fragments.filterIsInstance<SpacingSettingFragment>().firstOrNull()?.view }
        val slider = DataBindingUtil.getBinding<FragmentSpacingSettingBinding>(page)!!.marginSeekBar
        // One step is 0.1 of the margin factor, so ten steps take 1.0 to 0.
        slideTo(slider, slider.progress - 10) // from 1.0 (16 dp) to 0
        // Narrower margins leave wider lines, so the first page holds more text.
        val wider = awaitOnMain { reader.pageText().takeIf { it.length > firstPage.length } }
        // A zero margin is stored as 0.0.
        awaitOnMain { runBlocking { reader.navigatorPreferencesDataStore.data.first() }.asMap().values.find { "\"pageMargins\":0.0" in "$it" } }
        reader.finish()
        AppOnBackend.settle()
        // Set to 16 as a fresh process has them, so a reopened page laid out at 16 would hold less
        // and fail the check.
        ColorPalette.horizontalMargin = 16 // as in a new process
        ColorPalette.verticalMargin = 16
        // The same first page as before closing shows that the zero margin was restored and not
        // replaced by the default.
        assertEquals(wider, openBook("margin.txt", story).pageText()) // laid out at the kept margin
        AppOnBackend.settle()
        // Back to a margin of 16 for later tests.
        runBlocking { applyPageMargin(16) }
    }

    @Test
    fun aPageTurnModeSetsHowThePageTurnsAndIsKeptOnReopening() {
        val reader = openBook("turn.txt", story)
        // Starts in page-turning mode.
        assertTrue(!reader.nativeNavigator().readView!!.isScrollable) // turning pages first
        touchCentre(reader.settingsPage().pageTurnScroll)
        // Checked without waiting, because choosing scroll takes effect on the read view at once.
        assertTrue(reader.nativeNavigator().readView!!.isScrollable)
        // The scroll choice is stored as 3 under page_anim.
        awaitOnMain { runBlocking { BaseApp.getInstance().readerDataStore.data.first() }[intPreferencesKey("page_anim")]?.takeIf { it == 3 } }
        reader.finish()
        AppOnBackend.settle()
        // Zeroed as in a new process, so scrolling after reopening must come from storage.
        ColorPalette.pageAnim = 0 // as in a new process
        assertTrue(openBook("turn.txt", story).nativeNavigator().readView!!.isScrollable)
        AppOnBackend.settle()
        // Stores 0 again and clears the palette field as well.
        runBlocking { ReaderPreference.saveNativePageAnim(0) } // later readers turn pages
        ColorPalette.pageAnim = 0
    }

    @Test
    fun aFontFromTheFontListSetsThePageInItAndIsKept() {
        val file = File(ReaderFont.FONTS_DIR, "mono.ttf") // an imported font: one of the machine's
        // Copies a monospaced font file from the host machine's font folder, so the test needs
        // that file to exist.
        File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf").copyTo(file, overwrite = true)
        // Registers the file as an imported font named Mono, with the base name mono.
        runBlocking { ReaderPreference.setImportedFontList(listOf(ReaderFont.createImportedFont("Mono", "mono", "ttf", 1L))) }
        val reader = openBook("font.txt", story)
        val firstPage = reader.pageText()
        touchCentre(reader.settingsPage().llFontSet)
        val dialog = reader.dialog<SettingDialogText>("setting_native")
        val list = awaitOnMain { dialog.childFragmentManager.fragments.filterIsInstance<FontSelectionFragment>().firstOrNull()?.view }
        // Touching the name in the list sets the page in that font.
        awaitOnMain { touchText(list, "Mono").takeIf { it } }
        // The page is laid out again in the wider face, and the choice is kept (the book's font last).
        awaitOnMain { reader.pageText().takeIf { it.length < firstPage.length } }
        // The palette holds the font's file path.
        assertEquals(file.path, ColorPalette.fontFamily)
        // The stored font choice is a JSON value ending with the base name mono.
        awaitOnMain { runBlocking { BaseApp.getInstance().readerDataStore.data.first() }.asMap().values.find { "$it".endsWith(":\"mono\"}") } }
        reader.finish()
        AppOnBackend.settle()
        // Cleared, as in a new process.
        ColorPalette.fontFamily = null // as in a new process
        openBook("font.txt", story).pageText()
        awaitOnMain { ColorPalette.fontFamily.takeIf { it == file.path } }
        AppOnBackend.settle()
        // An empty font path and no imported fonts for later tests.
        runBlocking { saveFontPath(""); ReaderPreference.setImportedFontList(emptyList()) } // later readers in the default face
        ColorPalette.fontFamily = null
    }

    @Test
    fun aServerFontIsListedDownloadedAndSetsThePage() {
        val reader = openBook("server-font.txt", story)
        reader.nativeNavigator()
        touchCentre(reader.settingsPage().llFontSet)
        val dialog = reader.dialog<SettingDialogText>("setting_native")
        val list = awaitOnMain { dialog.childFragmentManager.fragments.filterIsInstance<FontSelectionFragment>().firstOrNull()?.view }
        awaitOnMain { touchText(list, "Literata").takeIf { it } } // the backend's font, downloaded on the tap
        // The downloaded file is placed under the fonts folder, and the palette switches to its
        // path.
        val path = awaitOnMain { ColorPalette.fontFamily?.takeIf { it.startsWith(ReaderFont.FONTS_DIR.path) } }
        // The download wrote bytes to that file.
        assertTrue(File(path).length() > 0)
        AppOnBackend.settle()
        runBlocking { saveFontPath("") } // later readers in the default face
        ColorPalette.fontFamily = null
    }

    @Test
    fun aFontImportedFromThePhoneIsListedAndAFileThatIsNoFontIsRefused() {
        // A real font copied into the cache folder, to be picked later.
        val font = File(RuntimeEnvironment.getApplication().cacheDir, "Sans.ttf")
        File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").copyTo(font, overwrite = true)
        val reader = openBook("import-font.txt", story)
        reader.nativeNavigator()
        touchCentre(reader.settingsPage().llFontSet)
        val dialog = reader.dialog<SettingDialogText>("setting_native")
        val list = awaitOnMain { dialog.childFragmentManager.fragments.filterIsInstance<FontSelectionFragment>().firstOrNull()?.view }
        // The import sheet's local entry opens the file picker, which hands back [file].
        fun import(file: File) {
            awaitOnMain { touchText(list, "Import font").takeIf { it } }
            // The sheet is the latest dialog shown.
            val sheet = awaitOnMain { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
            sheet.findViewById<View>(R.id.layout_local_import).performClick()
            val pick = shadowOf(reader).nextStartedActivityForResult
            shadowOf(reader).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // A file that is no font is refused in words; the picked font joins the list.
        import(File(RuntimeEnvironment.getApplication().cacheDir, "notes.txt").apply { writeText("no font") })
        // The refusal comes as a toast with this text.
        awaitOnMain { org.robolectric.shadows.ShadowToast.getLatestToast()?.view?.let { testing.allViews(it) }?.find { (it as? android.widget.TextView)?.text?.toString() == "This file is not a font. Choose a TTF or OTF file." } }
        import(font)
        // Once the real font is picked, its name shows in the list.
        awaitOnMain { testing.shownTexts(list).takeIf { "Sans" in it } }
        // Listed once, also after the kept list is read back.
        assertEquals(null, AppOnBackend.pollOnMain(3_000) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            testing.shownTexts(list).count { it == "Sans" }.takeIf { it > 1 }
        })
        AppOnBackend.settle()
        // Clears the imported list for later tests.
        runBlocking { ReaderPreference.setImportedFontList(emptyList()) }
    }

    /** Touches the reader's top-menu settings button. */
    private fun ReaderActivity.tapSettings() = page().requireView().findViewById<View>(R.id.iv_setting).let(::touchCentre)

    @Test
    fun anEpubsSettingsSizeItsTextAndTheSizeIsKeptOnReopening() {
        runBlocking { applyFontScale(FontSize.DEFAULT_SP, 1.0) } // the kept size starts at the default
        // A one-page EPUB whose text the test finds on screen.
        val epub = testing.LibraryImport.epub("Sized", "A page of the EPUB.").readBytes()
        // The shown TextView that holds the page's text.
        fun ReaderActivity.text() = awaitOnMain { testing.allViews(window.decorView).firstOrNull { it is TextView && it.isShown && "A page of the EPUB." in it.text } as TextView? }
        val reader = openBook("sized.epub", epub).also { it.text() }
        reader.tapSettings()
        // EPUB settings use their own dialog tag, setting_epub, with the same font slider.
        val slider = awaitOnMain { reader.dialog<SettingDialogText>("setting_epub").view?.findViewById<SeekBar>(R.id.fontSliderView) }
        // Read before sliding, this is the size expected after eight steps.
        val sp = ColorPalette.fontSize + 8
        slideTo(slider, slider.progress + 8) // eight sizes up
        // The page's text takes the size (the stand-in's 16 sp at the default), and keeps it when opened again.
        val size = 16f * sp / FontSize.DEFAULT_SP * reader.resources.displayMetrics.scaledDensity
        // Half a pixel allows for float rounding in the layout.
        awaitOnMain { reader.text().takeIf { kotlin.math.abs(it.textSize - size) < 0.5f } }
        reader.finish()
        AppOnBackend.settle()
        val again = openBook("sized.epub", epub)
        // Reopened, the text keeps that size.
        awaitOnMain { again.text().takeIf { kotlin.math.abs(it.textSize - size) < 0.5f } }
        AppOnBackend.settle()
        runBlocking { applyFontScale(FontSize.DEFAULT_SP, 1.0) }
        ColorPalette.fontSize = FontSize.DEFAULT_SP
    }

    @Test
    fun aPdfsSettingsTurnItsPagesOneAtATimeAndTheChoiceIsKept() {
        // A two-page PDF built on the fly, with one line of text per page.
        val pdf = org.readium.r2.streamer.parser.pdf.ocr.TestPdfs.textPdf(File(RuntimeEnvironment.getApplication().cacheDir, "two.pdf"), "The first page.", "The second page.").readBytes()
        // True when the first and second pages' texts are on screen exactly as asked.
        fun ReaderActivity.shows(first: Boolean, second: Boolean) = testing.shownTexts(window.decorView).let { texts ->
            texts.any { "The first page." in it } == first && texts.any { "The second page." in it } == second }
        val reader = openBook("turning.pdf", pdf)
        awaitOnMain { reader.shows(first = true, second = true).takeIf { it } } // the pages scroll as one
        reader.tapSettings()
        // Waits until the page-turn option is laid out, so the touch at its centre hits it.
        val settings = awaitOnMain { reader.dialog<SettingDialogPdf>("setting_pdf").view?.takeIf { it.findViewById<View>(R.id.page_turn_around).width > 0 } }
        touchCentre(settings.findViewById(R.id.page_turn_around))
        // The pages now turn one at a time, a swipe turns them (the page shows above the settings, whose blank closes them),
        // and they turn one at a time when the book is opened again.
        awaitOnMain { reader.shows(first = true, second = false).takeIf { it } }
        touchCentre(settings.findViewById(R.id.spaceView))
        val page = testing.allViews(reader.window.decorView).first { it is TextView && it.isShown && "The first page." in it.text }
        // The swipe runs right to left, from 80 to 20 percent of the page's width, to turn
        // forward.
        touch(page, page.width * 0.8f, page.height / 2f, toX = page.width * 0.2f)
        awaitOnMain { reader.shows(first = false, second = true).takeIf { it } }
        reader.finish()
        AppOnBackend.settle()
        val again = openBook("turning.pdf", pdf)
        awaitOnMain { again.shows(first = true, second = false).takeIf { it } }
        AppOnBackend.settle()
        // Removes the stored PDF settings, so later PDFs open scrolling again.
        runBlocking { reader.navigatorPreferencesDataStore.edit { it.remove(stringPreferencesKey("PdfiumPreferences-user_setting_preference_pdf")) } }
    }

    @Test
    fun theGesturesPageTurnsOffTapToTurnAndItIsKept() {
        // Tap-to-turn starts on, so the switch shows checked.
        runBlocking { saveClickToPage(true) } // taps turn pages first
        val reader = openBook("gestures.txt", story)
        reader.nativeNavigator()
        // The gesture entry opens the gesture page.
        touchCentre(reader.settingsPage().llGestureSet)
        val dialog = reader.dialog<SettingDialogText>("setting_native")
        val page = awaitOnMain { dialog.childFragmentManager.fragments.filterIsInstance<GestureSelectionFragment>().firstOrNull()?.view }
        val switch = DataBindingUtil.getBinding<FragmentGestureSelectionBinding>(page)!!.clickToPageSwitch
        // Waits for the switch to show the stored on state before turning it off.
        touchCentre(awaitOnMain { switch.takeIf { it.isChecked } }) // the kept choice shown, then turned off
        // Both the in-memory switch and the stored preference must turn off.
        awaitOnMain { ClickToPageSettings.supported.takeIf { !it } }
        awaitOnMain { runBlocking { ReaderPreference.getNativeClickToPage() }.takeIf { !it } }
        AppOnBackend.settle()
        // Tap-to-turn goes back on for later tests.
        runBlocking { saveClickToPage(true) }
    }

    @Test
    fun aSleepTimerIsSetFromTheMoreMenu() {
        val reader = openBook("timer.txt", story)
        reader.nativeNavigator()
        // The more button opens the more-menu dialog.
        touchCentre(reader.page().requireView().findViewById(R.id.iv_more))
        val menu = reader.dialog<ReaderMoreMenuDialog>("reader_more_menu")
        touchCentre(menu.requireView().findViewById(R.id.menu_timer))
        val timer = reader.dialog<TimerDialog>("timer_dialog")
        // The timer dialog's thirty-minute entry.
        touchCentre(timer.requireView().findViewById(CoreR.id.llTimer30))
        // The timer belongs to the TTS view model that the reader's view model holds.
        val tts = ViewModelProvider(reader)[ReaderViewModel::class.java].ttsViewModel!!
        awaitOnMain { tts.timerManager.timerUiState.value.takeIf { it.isTimerRunning } }
        // The running timer is set for 30 minutes.
        assertTrue(tts.timerManager.timerUiState.value.totalMinutes == 30)
    }
}
