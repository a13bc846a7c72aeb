package com.solviria.app.reader.page

import androidx.core.content.ContextCompat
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
        (init as? NativeInitData)?.let { NativeNavigatorFragment(it.publication) }

    override fun initialLocation(init: ReaderInitData): Locator? = (init as? NativeInitData)?.initialLocation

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
}
