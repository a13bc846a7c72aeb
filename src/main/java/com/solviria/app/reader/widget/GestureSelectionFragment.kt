/*
 * Shows a panel with two switches, click-to-page and one-hand mode, and keeps them in step with
 * the reader's preference editor. Each time the view is resumed, it first sets both switches from
 * the optional preferenceFlow pair. It then collects the editor flow from the activity-scoped
 * ReaderViewModel and redraws the switches on each emission. A user toggle writes into the editor
 * and commits when the editor is a PreferenceEditor; otherwise it falls back to the host-supplied
 * callbacks. The suppressCallbacks flag is shared by all these paths so that switches set from
 * code do not loop back as writes.
 */
package com.solviria.app.reader.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.preference.UserPreferencesViewModel
import app.reader.databinding.FragmentGestureSelectionBinding
import editor.PreferenceEditor
import kotlinx.coroutines.launch
import logging.Logger

/**
 * Implements DayNightModeListener so a host can restyle the panel through onNightModeChanged
 * without recreating it.
 */
class GestureSelectionFragment : Fragment(), DayNightModeListener {

    private lateinit var binding: FragmentGestureSelectionBinding

    private val readerViewModel: ReaderViewModel by activityViewModels()
    /**
     * Resolved lazily on first use from the activity-scoped ReaderViewModel; it may be null, and
     * then every editor read, write and collection is skipped.
     */
    private val preferencesViewModel: UserPreferencesViewModel<*, *>? by lazy {
        readerViewModel.userPreferencesViewModel
    }

    /**
     * Host-supplied hook used only when the current editor is not a PreferenceEditor.
     */
    var onClickToPage: ((Boolean) -> Unit)? = null
    var onOneHandMode: ((Boolean) -> Unit)? = null
    /**
     * Must return (clickToPage, oneHandMode) in that order; it is called once per resume to set
     * the switches before editor values arrive.
     */
    var preferenceFlow: (suspend () -> Pair<Boolean, Boolean>)? = null
    var onBackClick: (() -> Unit)? = null

    // Set while the UI is updated from code so the switch listeners ignore the change
    private var suppressCallbacks = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentGestureSelectionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Logger.log(TAG, "onViewCreated: 开始初始化手势设置视图")

        setupControls()
        setupObserver()

        Logger.log(TAG, "onViewCreated: 手势设置视图初始化完成")
    }

    override fun onNightModeChanged(isNight: Boolean) {
        Logger.log(TAG, "onDayNightModeChange: 日夜模式切换，isNight = $isNight")

        // The binding is lateinit and resources need an attached context, so a mode change before
        // the view exists or after detachment is ignored.
        if (!isAdded || view == null || context == null) return

        binding.dialogBackground.background = ResourcesCompat.getDrawable(resources, R.drawable.bg_reader_dialog, null)

        val textColor = ResourcesCompat.getColor(resources, R.color.reader_color_text_1, null)
        val textSlideColor = ResourcesCompat.getColor(resources, R.color.reader_color_font_slide_text, null)

        binding.backImage.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.reader_drawable_back, null))

        binding.textTitle.setTextColor(textColor)

        binding.textLabelOne.setTextColor(textColor)
        binding.textLabelTwo.setTextColor(textSlideColor)

        binding.textValueOne.setTextColor(textColor)
        binding.textValueTwo.setTextColor(textSlideColor)

        applySwitchResources()

        Logger.log(TAG, "onDayNightModeChange: 手势设置资源设置完成")
    }

    private fun setupControls() {
        setupBackButton()
        setupClickToPageSwitch()
        setupOneHandSwitch()
    }

    private fun setupBackButton() {
        binding.backButton.setOnClickListener {
            Logger.log(TAG, "setupBackButton: 返回按钮被点击")
            onBackClick?.invoke()
        }
    }

    private fun setupObserver() {
        lifecycleScope.launch {
            // The block restarts on every resume and is cancelled on pause, so the initial read
            // and the collection run again each time the panel comes back.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {

                preferenceFlow?.let {
                    val (t1, t2) = it()
                    // Raised so that setting isChecked below does not fire the switch listeners
                    // and write the same values back.
                    suppressCallbacks = true
                    updateClickToPageUi(t1)
                    updateOneHandModeUi(t2)
                    suppressCallbacks = false
                }

                // collect suspends until the lifecycle leaves RESUMED, so it must stay last in
                // this block; when the view model or editor is null the block ends after the
                // initial read.
                preferencesViewModel?.editor?.collect {
                    updateUiFromPreferences(it)
                }
            }
        }
    }

    private fun setupClickToPageSwitch() {
        // The listener fires for user taps and for isChecked assignments alike, which is why it
        // checks the flag before writing.
        binding.clickToPageSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!suppressCallbacks) {
                Logger.log(TAG, "setupSwitchClickToPage: 点击翻页开关被点击，isChecked = $isChecked")
                updateClickToPagePreference(isChecked)
            }
        }
    }

    private fun setupOneHandSwitch() {
        binding.oneHandSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!suppressCallbacks) {
                Logger.log(TAG, "setupSwitchOneHandMode: 单手模式开关被点击，isChecked = $isChecked")
                updateOneHandModePreference(isChecked)
            }
        }
    }

    private fun applySwitchResources() {
        val thumb = ResourcesCompat.getDrawable(resources, R.drawable.custom_switch_thumb, null)
        val track = ResourcesCompat.getDrawable(resources, R.drawable.custom_switch_track, null)

        binding.clickToPageSwitch.thumbDrawable = thumb
        binding.clickToPageSwitch.trackDrawable = track
        binding.clickToPageSwitch.refreshDrawableState()

        // The second switch gets its own newly loaded thumb and track instead of reusing the
        // instances set on the first switch.
        binding.oneHandSwitch.thumbDrawable = ResourcesCompat.getDrawable(resources, R.drawable.custom_switch_thumb, null)
        binding.oneHandSwitch.trackDrawable = ResourcesCompat.getDrawable(resources, R.drawable.custom_switch_track, null)
        binding.oneHandSwitch.refreshDrawableState()
    }

    private fun updateClickToPagePreference(enabled: Boolean) {
        Logger.log(TAG, "updateClickToPagePreference: 设置点击翻页 = $enabled")

        // Only a PreferenceEditor exposes clickToPageSupported; after set, commit is called on the
        // same view model, and the switch is left for updateUiFromPreferences to redraw.
        val preferences = preferencesViewModel?.editor?.value
        if (preferences is PreferenceEditor) {
            preferences.clickToPageSupported.set(enabled)
            preferencesViewModel?.commit()
            Logger.log(TAG, "updateClickToPagePreference: 点击翻页设置完成")
        } else {
            // The callback runs first; if one is set, the UI is redrawn here directly, so turning
            // the switch on shows clickToPageContainer and turning it off hides it.
            onClickToPage?.invoke(enabled)

            if (onClickToPage == null) {
                Logger.log(TAG, "updateClickToPagePreference: 当前编辑器不支持点击翻页设置")
            } else {
                suppressCallbacks = true
                updateClickToPageUi(enabled)
                suppressCallbacks = false
            }
        }
    }

    private fun updateClickToPageUi(enabled: Boolean) {
        Logger.log(TAG, "updateClickToPageUI: 更新点击翻页UI = $enabled")

        binding.clickToPageSwitch.isChecked = enabled
        binding.clickToPageContainer.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    private fun updateOneHandModePreference(enabled: Boolean) {
        Logger.log(TAG, "updateOneHandModePreference: 设置单手模式 = $enabled")

        val preferences = preferencesViewModel?.editor?.value
        if (preferences is PreferenceEditor) {
            preferences.oneHandMode.set(enabled)
            preferencesViewModel?.commit()
            Logger.log(TAG, "updateOneHandModePreference: 单手模式设置完成")
        } else {
            onOneHandMode?.invoke(enabled)

            if (onOneHandMode == null) {
                Logger.log(TAG, "updateOneHandModePreference: 当前编辑器不支持单手模式设置")
            }
        }
    }

    private fun updateOneHandModeUi(enabled: Boolean) {
        Logger.log(TAG, "updateOneHandModeUI: 更新单手模式UI = $enabled")

        binding.oneHandSwitch.isChecked = enabled
    }

    private fun updateUiFromPreferences(preferences: Any?) {
        // Drops an emission that arrives while code is setting the switches, such as during the
        // initial read in setupObserver.
        if (suppressCallbacks) return

        if (preferences is PreferenceEditor) {
            suppressCallbacks = true
            // A null value counts as enabled: null or true gives true, and only an explicit false
            // turns click-to-page off and hides its container.
            val clickToPage = preferences.clickToPageSupported.value != false
            Logger.log(TAG, "updateUIFromPreferences: clickToPageSupported value=${preferences.clickToPageSupported.value}")
            updateClickToPageUi(clickToPage)

            // The opposite default from click-to-page: only an explicit true enables one-hand
            // mode, so null gives false.
            val oneHandMode = preferences.oneHandMode.value == true
            updateOneHandModeUi(oneHandMode)
            suppressCallbacks = false
        } else {
            Logger.log(TAG, "updateUIFromPreferences: 当前编辑器不支持手势设置")
        }
    }

    companion object {
        private const val TAG = "GestureSelectionFragment"
    }
}
