package com.solviria.app.reader.page

import androidx.core.content.ContextCompat
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import com.solviria.app.reader.model.CustomBackgroundState
import com.solviria.app.reader.utils.BackgroundFileUtils
import com.solviria.app.reader.widget.SettingDialogText
import theme.ColorMode
import androidx.lifecycle.lifecycleScope
import com.solviria.app.reader.R
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Locator
import palette.ColorPalette
import readconfig.HeaderFooterSettings
import reader.session.NativeInitData
import reader.session.ReaderInitData

/** The reader whose pages the app's own text layout draws (books opened as [NativeInitData]). */
class NativeReaderFragment : NavigatorReaderFragment<NativeNavigatorFragment>() {

    override val navigatorClass = NativeNavigatorFragment::class.java

    override val navigator: NativeNavigatorFragment
        get() = checkNotNull(currentNavigator()) { "native navigator not in place" }

    override fun createNavigator(init: ReaderInitData): NativeNavigatorFragment? =
        (init as? NativeInitData)?.let { NativeNavigatorFragment.newInstance(it.publication, it.initialLocation, viewModel.getOpenConfig()?.bookFilePath) }

    override fun initialLocation(init: ReaderInitData): Locator? = (init as? NativeInitData)?.initialLocation

    /** The top menu's settings button opens the reader's settings dialog, as on the TXT page. */
    override fun onBookmarkStateChanged() {
        SettingDialogText.newInstance().show(childFragmentManager, "setting_native")
    }

    public override fun clearNavigatorSelection() {
        navigator.readView?.curPage?.clearSelection(true)
    }

    /** Saves the font colour (automatic, or [colorValue]) and draws the page with it. */
    fun applyNativeFontColor(isAuto: Boolean, colorValue: Int) {
        val color = if (isAuto) autoFontColor() else colorValue
        lifecycleScope.launch { ReaderPreference.saveFontColor(isAuto, color) }
        drawTextColor(color)
    }

    /** Shows a colour on the page without saving it. */
    fun previewNativeFontColor(colorValue: Int) = drawTextColor(colorValue)

    fun previewNativeAutoFontColor() = drawTextColor(autoFontColor())

    /** Back to the saved colour after a preview. */
    fun restoreNativeFontColor() {
        lifecycleScope.launch {
            drawTextColor(if (ReaderPreference.isFontColorAuto()) autoFontColor() else ReaderPreference.getFontColor())
        }
    }

    // The automatic colour follows the day/night text colour.
    private fun autoFontColor(): Int = ContextCompat.getColor(requireContext(), R.color.reader_color_reader_text)

    private fun drawTextColor(color: Int) {
        currentNavigator()?.applyReadingBackground(
            color,
            ColorPalette.linkColor,
            ColorPalette.backgroundColor,
            ColorPalette.background,
            HeaderFooterSettings.textColor,
            ColorPalette.backgroundTintAlphaPercent / 100f,
            ColorPalette.backgroundBlurRadius,
            true
        )
    }

    // ---- The reading background (restoreReadingBackground) ----

    /** Draws the page's background and colours; [scrimAlpha] darkens an image under the text. */
    fun applyBackground(
        textColor: Int,
        linkColor: Int,
        bgColor: Int,
        background: Drawable,
        headerFooterTextColor: Int,
        refreshContent: Boolean = true,
        scrimAlpha: Float = 0f
    ) {
        currentNavigator()?.applyReadingBackground(
            textColor, linkColor, bgColor, background, headerFooterTextColor,
            scrimAlpha, ColorPalette.backgroundBlurRadius, refreshContent
        )
    }

    /** The user's own image, its rendered preview over its base colour. */
    fun applyCustomBackground(state: CustomBackgroundState) {
        val file = BackgroundFileUtils.getFile(requireContext(), state.previewPath.ifBlank { state.path })
        val drawable = BitmapFactory.decodeFile(file.path)?.let { BitmapDrawable(resources, it) }
        applyBackground(
            resolveBackgroundColor(state.baseColor),
            ColorPalette.linkColor,
            state.baseColor,
            drawable ?: ColorDrawable(state.baseColor),
            getHeaderFooterColor(BackgroundFileUtils.isUsableBackground(state)),
            true,
            BackgroundFileUtils.getTintAlpha(state)
        )
    }

    fun applyColorBackground(color: Int) {
        applyBackground(
            resolveBackgroundColor(color), ColorPalette.linkColor, color, ColorDrawable(color),
            getHeaderFooterColor(BackgroundFileUtils.isDarkColor(color))
        )
    }

    /** The reader's bars take the mode's colours too when [synchronizeChrome]. */
    fun applyColorModeChrome(mode: ColorMode, synchronizeChrome: Boolean) {
        if (synchronizeChrome) setPdfColorModeForNewDialog(mode)
    }

    /** Resources resolved for day or night whatever the app's current mode. */
    fun getNightAwareResources(isNight: Boolean): Resources {
        val config = Configuration(resources.configuration)
        config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            (if (isNight) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO)
        return requireContext().createConfigurationContext(config).resources
    }

    /** A preset background image from the app's assets (e.g. "background/....webp"); null when missing. */
    fun loadPresetBackground(imageHref: String): Drawable? = runCatching {
        requireContext().assets.open(imageHref).use { Drawable.createFromStream(it, imageHref) }
    }.getOrNull()

    /** The text colour that reads on [backgroundColor]. */
    fun resolveBackgroundColor(backgroundColor: Int): Int {
        val mode = if (BackgroundFileUtils.isDarkColor(backgroundColor)) ColorMode.BlackMode else ColorMode.WhiteMode
        return ResourcesCompat.getColor(getNightAwareResources(mode.isNight), mode.contentColorRes, null)
    }

    fun resolveThemeColor(mode: ColorMode): Int = ColorPalette.linkColor

    fun resolvePresetColor(bgColor: Int, state: CustomBackgroundState): Int =
        resolveBackgroundColor(if (state.baseColor != 0) state.baseColor else bgColor)

    fun getDefaultBackgroundColor(isDark: Boolean): Int {
        val mode = if (isDark) ColorMode.BlackMode else ColorMode.WhiteMode
        return ResourcesCompat.getColor(getNightAwareResources(isDark), mode.backgroundColorRes, null)
    }

    /** Header and footer text: light over a dark or image background, dark otherwise. */
    fun getHeaderFooterColor(onDark: Boolean): Int {
        val mode = if (onDark) ColorMode.BlackMode else ColorMode.WhiteMode
        return ResourcesCompat.getColor(getNightAwareResources(onDark), mode.headerFooterTextColorRes, null)
    }
}
