/*
 * A fragment panel for picking a reader font colour from a hue slider, a lightness slider, a
 * switch and a row of up to six recent colours. `hue` and `saturation` hold the slider state, and
 * `currentColor` turns them into a colour. Every user change either previews that colour through
 * `previewCallback` or, when the switch turns on, calls `enableCallback`; each of these sets
 * `pendingPreview`. Confirming clears the flag and reports through `applyCallback`, while back or
 * dismiss with a preview still pending calls `dismissCallback`. The owner should register its
 * callbacks before the view is created, because `loadPreference` restores the saved state right
 * after setup.
 */
package com.solviria.app.reader.widget

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import com.solviria.app.core.R
import com.solviria.app.core.extensions.setOnSafeClick as setDebouncedClickListener
import com.solviria.app.core.uicommon.widget.SelectableView
import app.reader.databinding.FragmentFontColorBinding
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.resource.R as ResourceR
import com.solviria.app.reader.R as ReaderR
import kotlinx.coroutines.launch
import logging.logd
import kotlin.math.roundToInt

/**
 * Also re-themes itself on demand through `onNightModeChanged`, without recreating its views.
 */
class FontColorFragment : Fragment(), DayNightModeListener {

    private lateinit var binding: FragmentFontColorBinding

    private var dismissCallback: (() -> Unit)? = null
    private var backCallback: (() -> Unit)? = null
    private var enableCallback: (() -> Unit)? = null
    private var previewCallback: ((Int) -> Unit)? = null
    private var applyCallback: ((Boolean, Int) -> Unit)? = null

    /**
     * The colour last applied or confirmed; null after a slider move, so `rebuildRecentColors`
     * falls back to the slider colour.
     */
    private var selectedColor: Int? = null
    /**
     * True while a previewed colour has been sent but not confirmed; `handlePreviewDismissed` uses
     * it to decide whether the owner must be told to revert.
     */
    private var pendingPreview = false
    private var layoutListenerAttached = false
    /**
     * Set only around programmatic switch updates, so the checked-change listener skips its side
     * effects.
     */
    private var ignoreSwitchChange = false
    /**
     * Maps each generated recent-swatch view id to the colour value it shows; cleared and refilled
     * on every rebuild.
     */
    private val recentIndexByViewId = linkedMapOf<Int, Int>()

    private var hue = DEFAULT_HUE
    /**
     * Despite its name, this holds a lightness percentage in MIN_SATURATION..MAX_SATURATION that
     * `currentColor` passes as the HSL lightness.
     */
    private var saturation = DEFAULT_SATURATION
    private var recentColors = emptyList<Int>()
    private var customEnabled = true

    override fun onNightModeChanged(isNight: Boolean) {
        // `createThemeResources` calls `requireContext`, which would throw while the fragment is
        // detached.
        if (!isAdded) return
        // A Resources object forced to the requested night mode, so each colour and drawable below
        // resolves its day or night variant whatever the current system mode is.
        val themedResources = createThemeResources(isNight)

        binding.tvTitle.setTextColor(resolveColor(themedResources, ReaderR.color.reader_color_text_1))
        binding.ivBack.setImageDrawable(resolveDrawable(themedResources, ReaderR.drawable.reader_drawable_back))

        val labelColor = resolveColor(themedResources, ReaderR.color.reader_color_font_slide_text)
        binding.tvAutoLabel.setTextColor(labelColor)
        binding.tvColorLabel.setTextColor(labelColor)
        binding.tvLightnessLabel.setTextColor(labelColor)
        binding.tvRecentLabel.setTextColor(labelColor)

        binding.switchAuto.thumbDrawable =
            resolveDrawable(themedResources, ReaderR.drawable.custom_switch_thumb)
        binding.switchAuto.trackDrawable =
            resolveDrawable(themedResources, ReaderR.drawable.custom_switch_track)
        // Swapping the thumb and track drawables alone does not reapply the checked state to the
        // new drawables.
        binding.switchAuto.refreshDrawableState()

        binding.rvRecentColors.setSelectedStrokeColor(
            resolveColor(
                themedResources,
                ReaderR.color.reader_setting_item_stroke_color
            )
        )

        logd(TAG, "onDayNightModeChange: isNight=$isNight")
    }

//region public

    fun setOnBackListener(action: (() -> Unit)?) {
        backCallback = action
    }

    fun onBack() {
        // Lets the owner revert an unconfirmed preview before it handles the back action.
        handlePreviewDismissed()
        backCallback?.invoke()
    }

    fun setOnDismissListener(action: (() -> Unit)?) {
        dismissCallback = action
    }

    fun dismissPreview() {
        handlePreviewDismissed()
    }

    fun setOnEnableListener(action: (() -> Unit)?) {
        enableCallback = action
    }

    fun setOnPreviewListener(action: ((Int) -> Unit)?) {
        previewCallback = action
    }

    fun setOnApplyListener(action: ((Boolean, Int) -> Unit)?) {
        applyCallback = action
    }

//endregion

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentFontColorBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
        loadPreference()
    }

//region private

    private fun setupListeners() {
        binding.llBack.setDebouncedClickListener { onBack() }

        binding.switchAuto.thumbDrawable =
            resolveDrawable(binding.switchAuto.resources, ReaderR.drawable.custom_switch_thumb)
        binding.switchAuto.trackDrawable =
            resolveDrawable(binding.switchAuto.resources, ReaderR.drawable.custom_switch_track)
        // Switch on means `customEnabled` is true, which dims the manual controls; switch off
        // previews the slider colour right away.
        binding.switchAuto.setOnCheckedChangeListener { _, isChecked ->
            if (ignoreSwitchChange) return@setOnCheckedChangeListener
            customEnabled = isChecked
            updateViewAlphas()
            pendingPreview = true
            if (isChecked) {
                enableCallback?.invoke()
            } else {
                previewCurrentColor()
            }
        }

        // The listener receives a view id; `recentIndexByViewId` turns it into the colour value,
        // so ids not in the map only update the ring.
        binding.rvRecentColors.setOnSelectChangeListener { _, newSelectedViewId ->
            updateRecentSelection(newSelectedViewId)
            recentIndexByViewId[newSelectedViewId]?.let { index ->
                disableCustom()
                applyColor(colorValue = index, notifyPreview = true, refreshRecent = true)
            }
        }

        binding.hueSlider.setGradient(ColorGradientSliderView.Mode.Hue)
        // Progress is a 0..1 fraction; for example 0.5 gives 180 degrees. Equal rounded values
        // return early, so tiny drags send no extra previews.
        binding.hueSlider.setOnProgressChangedListener { progress ->
            disableCustom()
            val newHue = progress.times(360f).roundToInt().coerceIn(0, 360f.roundToInt())
            if (newHue == hue) return@setOnProgressChangedListener
            hue = newHue
            selectedColor = null
            binding.lightnessSlider.setGradient(ColorGradientSliderView.Mode.Lightness, hue.toFloat())
            rebuildRecentColors()
            previewCurrentColor()
        }

        binding.lightnessSlider.setOnProgressChangedListener { progress ->
            disableCustom()
            // Maps progress linearly onto 12..92; for example 0.5 gives 12 + 0.5 * 80 = 52.
            val newSaturation =
                MIN_SATURATION + progress * (MAX_SATURATION - MIN_SATURATION)
            val clampedSaturation =
                newSaturation.roundToInt().coerceIn(MIN_SATURATION, MAX_SATURATION)
            if (clampedSaturation == saturation) return@setOnProgressChangedListener
            saturation = clampedSaturation
            selectedColor = null
            rebuildRecentColors()
            previewCurrentColor()
        }

        binding.btnApplyColor.setDebouncedClickListener { confirmSelection() }
    }

    /**
     * Outside custom mode the confirmed colour moves to the front of the recent list, without
     * duplicates, capped at six. For example, confirming B on [A, B, C] gives [B, A, C].
     */
    private fun confirmSelection() {
        val colorValue = currentColor()
        if (!customEnabled) {
            recentColors = listOf(colorValue)
                .plus(recentColors.filterNot { it == colorValue })
                .take(6)
            selectedColor = colorValue
            rebuildRecentColors()
        }
        // Cleared before the callback so a later back or dismiss does not report this confirmed
        // colour as abandoned.
        pendingPreview = false
        applyCallback?.invoke(customEnabled, colorValue)
    }

    private fun handlePreviewDismissed() {
        if (!pendingPreview) return
        pendingPreview = false
        dismissCallback?.invoke()
    }

    /**
     * Order matters here. The switch is set silently, then alphas are applied, then `forceUpdate`
     * syncs the sliders even when the saved hue equals the default, without sending a preview.
     * Only then are the swatches built, so they can use the restored `selectedColor`.
     */
    private fun loadPreference() = lifecycleScope.launch {
        customEnabled = ReaderPreference.isFontColorAuto()
        val initialColor = ReaderPreference.getFontColor()
        recentColors = ReaderPreference.getRecentFontColors()
        selectedColor = recentColors.firstOrNull { it == initialColor }
        setSwitchChecked(customEnabled)
        updateViewAlphas()
        applyColor(initialColor, notifyPreview = false, refreshRecent = false, forceUpdate = true)
        rebuildRecentColors()
    }

    private fun updateViewAlphas() {
        // The manual colour controls and recent swatches are faded while `customEnabled` is true
        // and fully opaque otherwise.
        binding.colorControlContent.alpha = if (customEnabled) 0.38f else 1f
        binding.tvRecentLabel.alpha = if (customEnabled) 0.38f else 1f
        binding.rvRecentColors.alpha = if (customEnabled) 0.38f else 1f
    }

    private fun previewCurrentColor() {
        notifyPreview(currentColor())
    }

    private fun notifyPreview(colorValue: Int) {
        pendingPreview = true
        previewCallback?.invoke(colorValue)
    }

    /**
     * Any manual pick leaves custom mode. The switch is updated through `setSwitchChecked` so its
     * listener does not fire `enableCallback` or a second preview.
     */
    private fun disableCustom() {
        if (!customEnabled) return
        customEnabled = false
        setSwitchChecked(false)
        updateViewAlphas()
    }

    private fun setSwitchChecked(checked: Boolean) {
        ignoreSwitchChange = true
        binding.switchAuto.isChecked = checked
        ignoreSwitchChange = false
    }

    /**
     * Converts the colour to HSL and derives the slider state from it. For example, a stored
     * lightness of 0.05 becomes 5, which is clamped to 12. When neither value changes and no force
     * is set, the sliders and the recent selection are left as they are, and at most a preview is
     * sent.
     */
    private fun applyColor(
        colorValue: Int,
        notifyPreview: Boolean = true,
        refreshRecent: Boolean = true,
        forceUpdate: Boolean = false
    ) {
        selectedColor = colorValue
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(colorValue, hsl)
        val newHue = hsl[0].roundToInt()
        val newSaturation =
            (hsl[2] * 100f).roundToInt().coerceIn(MIN_SATURATION, MAX_SATURATION)
        val shouldUpdate = forceUpdate || newHue != hue || newSaturation != saturation
        if (!shouldUpdate) {
            if (notifyPreview) {
                notifyPreview(colorValue)
            }
            return
        }
        hue = newHue
        saturation = newSaturation
        binding.hueSlider.setProgressValue(ColorGradientSliderView.hueToProgress(hue))
        binding.lightnessSlider.setGradient(ColorGradientSliderView.Mode.Lightness, hue.toFloat())
        binding.lightnessSlider.setProgressValue(
            ColorGradientSliderView.lightnessToProgress(saturation)
        )
        if (refreshRecent) {
            selectRecentColor(colorValue)
        }
        if (notifyPreview) {
            notifyPreview(colorValue)
        }
    }

    /**
     * The fixed 0.34 saturation means only hue and lightness vary, so restoring a colour through
     * `applyColor` drops its original saturation.
     */
    private fun currentColor(): Int {
        return ColorGradientSliderView.hslToColor(
            hueDegrees = hue,
            saturationRatio = 0.34f,
            lightnessRatio = saturation.toFloat() / 100f
        )
    }

    private fun createThemeResources(isNight: Boolean): Resources {
        val configuration = Configuration(resources.configuration).apply {
            // Clears the night bits of `uiMode` before setting them, so the other mode flags are
            // kept.
            uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                    if (isNight) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        }
        return requireContext().createConfigurationContext(configuration).resources
    }

    private fun resolveColor(resources: Resources, @ColorRes colorResId: Int): Int {
        return ResourcesCompat.getColor(resources, colorResId, null)
    }

    private fun resolveDrawable(resources: Resources, @DrawableRes drawableResId: Int) =
        ResourcesCompat.getDrawable(resources, drawableResId, null)

    /**
     * Recreates the swatch views from `recentColors` and highlights `selectedColor`, or the slider
     * colour if none is selected. When the row has no width yet, it defers to `waitForLayout` and
     * runs again once the row is laid out.
     */
    private fun rebuildRecentColors() {
        val fallbackColor = selectedColor ?: currentColor()
        recentIndexByViewId.clear()
        binding.rvRecentColors.removeAllViews()
        val isEmpty = recentColors.isEmpty()
        binding.tvRecentLabel.visibility = if (isEmpty) View.GONE else View.VISIBLE
        binding.rvRecentColors.visibility = if (isEmpty) View.GONE else View.VISIBLE
        if (isEmpty) return
        if (binding.rvRecentColors.width <= 0) {
            waitForLayout()
            return
        }

        val itemWidth = computeRecentItemWidth()
        recentColors.forEach { color ->
            val view = createRecentColorView(color, itemWidth)
            recentIndexByViewId[view.id] = color
            binding.rvRecentColors.addView(view)
        }
        selectRecentColor(fallbackColor)
    }

    private fun computeRecentItemWidth(): Int {
        // Six swatches leave five gaps. For example, a 660px row with 30px gaps gives (660 - 150)
        // / 6 = 85px per item, never below the dp_1 size.
        val spacingTotal = resources.getDimensionPixelSize(R.dimen.dp_10) * 5
        val rawWidth = (binding.rvRecentColors.width - spacingTotal).coerceAtLeast(0) / 6
        return rawWidth.coerceAtLeast(resources.getDimensionPixelSize(R.dimen.dp_1))
    }

    private fun createRecentColorView(color: Int, itemWidth: Int): SelectableView {
        return SelectableView(requireContext()).apply {
            // A fresh id per swatch is the key in `recentIndexByViewId` and the id the
            // select-change listener reports.
            id = View.generateViewId()
            layoutParams = LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            contentDescription = getString(ResourceR.string.str_reader_recent)
            // The white outer card shows as a ring when `updateRecentSelection` insets the inner
            // colour card.
            setCardBackgroundColor(Color.WHITE)
            addView(
                MaterialCardView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    cardElevation = 0f
                    strokeWidth = 0
                    radius =
                        resources.getDimension(R.dimen.dp_21)
                    // Being non-clickable, the inner card does not consume touches, so taps reach
                    // the outer SelectableView.
                    isClickable = false
                    isFocusable = false
                    setCardBackgroundColor(color)
                }
            )
        }
    }

    private fun waitForLayout() {
        // Only one listener is attached, no matter how many rebuilds are requested before layout.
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
                oldBottom: Int
            ) {
                // Layout passes that still report zero width are ignored; the listener removes
                // itself before rebuilding, so the rebuild cannot recurse.
                if (right - left <= 0) return
                binding.rvRecentColors.removeOnLayoutChangeListener(this)
                layoutListenerAttached = false
                rebuildRecentColors()
            }
        })
    }

    private fun selectRecentColor(color: Int) {
        // View.NO_ID is used when the colour is not in the row, so no swatch gets the ring.
        val selectedViewId = recentIndexByViewId.entries.firstOrNull { it.value == color }?.key ?: View.NO_ID
        binding.rvRecentColors.setCurrentSelected(selectedViewId, animate = false)
        updateRecentSelection(selectedViewId)
    }

    private fun updateRecentSelection(selectedViewId: Int) {
        val selectedInset = resources.getDimensionPixelSize(R.dimen.dp_2_5)
        val baseRadius = resources.getDimension(R.dimen.dp_21)
        // The selected card's corner radius shrinks by the inset so it stays concentric with its
        // outer card. For example, a 63px base radius and a 7px inset give 56px.
        val selectedRadius = (baseRadius - selectedInset).coerceAtLeast(0f)
        for (index in 0 until binding.rvRecentColors.childCount) {
            val selectableView = binding.rvRecentColors.getChildAt(index) as? SelectableView ?: continue
            val card = selectableView.getChildAt(0) as? MaterialCardView ?: continue
            val isSelected = selectableView.id == selectedViewId
            val inset = if (isSelected) selectedInset else 0
            card.layoutParams = (card.layoutParams as FrameLayout.LayoutParams).apply {
                setMargins(inset, inset, inset, inset)
            }
            card.radius = if (isSelected) selectedRadius else baseRadius
        }
    }

//endregion

    companion object {
        private const val TAG = "FontColorFragment"
        private const val DEFAULT_HUE = 120
        private const val DEFAULT_SATURATION = 16
        private const val MIN_SATURATION = 12
        private const val MAX_SATURATION = 92

        fun create() = FontColorFragment()
    }
}
