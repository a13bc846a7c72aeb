/*
 * Lets the user pick a custom reader background color with hue and lightness sliders or a strip of
 * recently saved colors. Slider moves rebuild a color at fixed saturation 0.34 and send it to
 * previewListener, while tapping a swatch goes through applyColor, which moves both sliders to
 * that color's hue and lightness. Saving stores the color with the current night flag, moves it to
 * the front of the recent list and calls colorChangedListener. A pendingPreview flag makes
 * performBack and cancelPreview call previewDoneCallback only after an unsaved preview.
 */
package com.solviria.app.reader.widget

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.reader.databinding.ColorPickerBaseBinding
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.extensions.setOnSafeClick as click
import com.solviria.app.core.uicommon.widget.SelectableView
import com.solviria.app.reader.R
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.launch
import logging.Logger
import com.solviria.app.core.utils.DarkModeUtil.isSystemDarkMode as isNightModeEnabled
import kotlin.math.roundToInt

class CustomBackgroundColorFragment : Fragment(), NightModeListener {

    companion object {
        fun newInstance() = CustomBackgroundColorFragment()
    }

    private lateinit var binding: ColorPickerBaseBinding
    var previewListener: ((Int) -> Unit)? = null
    var colorChangedListener: ((Int) -> Unit)? = null
    var previewDoneCallback: (() -> Unit)? = null
    var backCallback: (() -> Unit)? = null
    /**
     * Swatch color to keep highlighted when the strip is rebuilt; slider changes set it to null,
     * so the rebuild falls back to the slider color.
     */
    private var selectedColor: Int? = null
    /**
     * Set by every preview dispatch, even when previewListener is null; cleared by a save or by
     * finishPreview.
     */
    private var pendingPreview: Boolean = false

    /**
     * Prevents registering a second layout listener while the strip still has no width.
     */
    private var layoutListenerAttached = false
    /**
     * Refilled on each rebuild because every swatch gets a newly generated ID.
     */
    private val colorViewIds = mutableMapOf<Int, Int>() // viewId -> color

    // Color calculation params
    private var hue = 120
    /**
     * Hue is in degrees from 0 to 360 and lightness is a percent from 12 to 92; loadPreference
     * overwrites these starting values.
     */
    private var lightness = 16
    /**
     * Newest first; a save trims the list to six entries.
     */
    private var recentColors: List<Int> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ColorPickerBaseBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindListeners()
        loadPreference()
    }

    private fun bindListeners() {
        binding.llBack.click {
            performBack()
        }
        // IDs that are not in the map are ignored.
        binding.rvRecentColors.setOnSelectChangeListener { _, viewId ->
            colorViewIds[viewId]?.let { color -> applyColor(color) }
        }
        binding.hueSlider.setGradient(ColorGradientSliderView.Mode.Hue)
        binding.hueSlider.setOnProgressChangedListener { progress: Float ->
            val newHue = (progress * 360f).roundToInt().coerceIn(0, 360)
            // Comparing rounded values means a drag that stays within one degree does not rebuild
            // the strip or send a new preview.
            if (newHue != hue) {
                hue = newHue
                // With this cleared, the rebuild highlights a swatch only if it exactly equals the
                // new slider color.
                selectedColor = null
                // The lightness gradient is drawn for one hue, so it is repainted whenever the hue
                // changes.
                binding.lightnessSlider.setGradient(ColorGradientSliderView.Mode.Lightness, hue.toFloat())
                rebuildRecentColors()
                previewCurrentColor()
            }
        }
        binding.lightnessSlider.setOnProgressChangedListener { progress: Float ->
            val newLightness = (12 + progress * 80).roundToInt().coerceIn(12, 92)
            if (newLightness != lightness) {
                lightness = newLightness
                selectedColor = null
                rebuildRecentColors()
                previewCurrentColor()
            }
        }
        binding.btnSaveColor.click {
            saveCurrentColor()
        }
    }

    private fun loadPreference() {
        lifecycleScope.launch {
            recentColors = ReaderPreference.getRecentCustomBackgroundColors()
            // When the list is empty, a fixed default color is shown and selectedColor stays null.
            val defaultColor = recentColors.firstOrNull() ?: 0xFFE6DDEE.toInt()
            selectedColor = recentColors.firstOrNull()
            // forceUpdate syncs the sliders even if the color matches the starting fields; the
            // list refresh is skipped because the strip is rebuilt on the next line.
            applyColor(defaultColor, shouldPreview = true, shouldRefreshList = false, forceUpdate = true)
            rebuildRecentColors()
        }
    }

    /**
     * Ends any pending preview before the back callback runs.
     */
    fun performBack() {
        finishPreview()
        backCallback?.invoke()
    }

    fun cancelPreview() {
        finishPreview()
    }

    override fun onNightModeChanged(isNight: Boolean) {
        // The binding and the configuration context need an attached fragment.
        if (!isAdded) return
        // The colors follow the isNight argument rather than the fragment's current configuration.
        val resources = createThemeResources(isNight)
        binding.tvTitle.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.reader_color_text_1,
                null
            )
        )
        binding.ivBack.setImageDrawable(
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.reader_drawable_back,
                null
            )
        )
        binding.tvHueLabel.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.reader_color_font_slide_text,
                null
            )
        )
        binding.tvLightnessLabel.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.reader_color_font_slide_text,
                null
            )
        )
        binding.tvRecentLabel.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.reader_color_font_slide_text,
                null
            )
        )
        binding.rvRecentColors.setSelectedStrokeColor(
            ResourcesCompat.getColor(
                resources,
                R.color.reader_setting_item_stroke_color,
                null
            )
        )
        Logger.log("CustomBackgroundColorFragment", "onDayNightModeChange: isNight=$isNight")
    }

    private fun saveCurrentColor() {
        // The color and the night flag are captured before the coroutine starts.
        val color = currentColor()
        val isNight = isNightMode()
        lifecycleScope.launch {
            ReaderPreference.saveCustomBackgroundColor(color, isNight)
            // Saving B onto [A, B, C] gives [B, A, C]; saving a new color onto six entries drops
            // the oldest.
            recentColors = (listOf(color) + recentColors.filterNot { it == color }).take(6)
            selectedColor = color
            rebuildRecentColors()
            // The saved color no longer counts as a pending preview, so going back does not call
            // previewDoneCallback unless a new preview is sent.
            pendingPreview = false
            colorChangedListener?.invoke(color)
            ToastUtils.showShort(com.solviria.app.resource.R.string.str_reader_color_applied)
        }
    }

    private fun rebuildRecentColors() {
        // Read before the views and ID map are cleared, so the same color can be highlighted
        // again.
        val keepColor = selectedColor ?: currentColor()
        colorViewIds.clear()
        binding.rvRecentColors.removeAllViews()

        val hasRecentColors = recentColors.isNotEmpty()
        binding.tvRecentLabel.visibility = if (hasRecentColors) View.VISIBLE else View.GONE
        binding.rvRecentColors.visibility = if (hasRecentColors) View.VISIBLE else View.GONE
        if (!hasRecentColors) return

        // The width is zero before the first layout pass, so building is deferred until the strip
        // has a width.
        if (binding.rvRecentColors.width <= 0) {
            registerLayoutListener()
            return
        }

        val itemWidth = computeItemWidth()
        recentColors.forEach { color ->
            val recentView = createColorView(color, itemWidth)
            colorViewIds[recentView.id] = color
            binding.rvRecentColors.addView(recentView)
        }
        highlightRecentColor(keepColor)
    }

    private fun createColorView(color: Int, itemWidth: Int): SelectableView {
        return SelectableView(requireContext()).apply {
            // The generated IDs are unique, so each one can serve as a key in colorViewIds.
            id = View.generateViewId()
            layoutParams = LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            contentDescription = getString(com.solviria.app.resource.R.string.str_reader_recent)
            setCardBackgroundColor(color)
        }
    }

    /**
     * Fits six swatches with five dp_10 gaps between them. With a 700 px width and 30 px gaps: 700
     * - 150 = 550, and 550 / 6 gives 91 px, but never less than dp_1.
     */
    private fun computeItemWidth(): Int {
        val spacing = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_10) * 5
        val available = (binding.rvRecentColors.width - spacing).coerceAtLeast(0)
        return (available / 6).coerceAtLeast(resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_1))
    }

    private fun highlightRecentColor(color: Int) {
        // The map keeps insertion order, so for a duplicated color the first swatch wins; no match
        // leaves the selection unchanged.
        val matched = colorViewIds.entries.firstOrNull { it.value == color } ?: return
        binding.rvRecentColors.setCurrentSelected(matched.key, false)
    }

    private fun applyColor(
        color: Int,
        shouldPreview: Boolean = true,
        shouldRefreshList: Boolean = true,
        forceUpdate: Boolean = false,
    ) {
        // Set first, so a later rebuild keeps this swatch highlighted.
        selectedColor = color
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(color, hsl)
        val sampledHue = hsl[0].roundToInt()
        // Saturation is dropped and lightness is clamped: a color at 0.905 lightness gives 91,
        // while one at 0.05 gives 12, so currentColor can differ from the color applied here.
        val sampledLightness = (hsl[2] * 100).roundToInt().coerceIn(12, 92)
        // When the sliders already show this hue and lightness, they are left alone and only the
        // preview is sent.
        if (!forceUpdate && sampledHue == hue && sampledLightness == lightness) {
            if (shouldPreview) dispatchPreview(color)
            return
        }
        hue = sampledHue
        lightness = sampledLightness
        binding.hueSlider.setProgressValue(ColorGradientSliderView.hueToProgress(hue))
        binding.lightnessSlider.setGradient(ColorGradientSliderView.Mode.Lightness, hue.toFloat())
        binding.lightnessSlider.setProgressValue(
            ColorGradientSliderView.lightnessToProgress(lightness)
        )
        if (shouldRefreshList) {
            highlightRecentColor(color)
        }
        if (shouldPreview) {
            dispatchPreview(color)
        }
    }

    private fun registerLayoutListener() {
        if (layoutListenerAttached) return
        layoutListenerAttached = true
        binding.rvRecentColors.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
            ) {
                // The listener waits for a nonzero width. It removes itself before rebuilding so
                // the rebuild cannot re-enter it, and it resets the flag so a later deferral can
                // register again.
                if (right - left <= 0) return
                binding.rvRecentColors.removeOnLayoutChangeListener(this)
                layoutListenerAttached = false
                rebuildRecentColors()
            }
        })
    }

    private fun dispatchPreview(color: Int) {
        pendingPreview = true
        previewListener?.invoke(color)
    }

    private fun finishPreview() {
        if (!pendingPreview) return
        pendingPreview = false
        previewDoneCallback?.invoke()
    }

    private fun currentColor(): Int {
        // Lightness is stored as a percent, so 40 becomes 0.4; saturation is always 0.34.
        return ColorGradientSliderView.hslToColor(hue, 0.34f, lightness / 100f)
    }
    private fun previewCurrentColor() = dispatchPreview(currentColor())


    private fun isNightMode(): Boolean {
        return isNightModeEnabled(requireContext())
    }

    private fun createThemeResources(isNight: Boolean): Resources {
        val configuration = Configuration(resources.configuration)
        // Clears only the night bits, then sets YES or NO, keeping the other uiMode bits.
        configuration.uiMode = (configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK.inv()) or
            if (isNight) android.content.res.Configuration.UI_MODE_NIGHT_YES else android.content.res.Configuration.UI_MODE_NIGHT_NO
        return requireContext().createConfigurationContext(configuration).resources
    }
}
