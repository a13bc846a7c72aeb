/*
 * A popup for choosing text-to-speech playback speed. The slider and five preset buttons send
 * values to commitSpeed, which writes speedFlow on a LocalTtsPreferencesEditor. It then commits
 * through a preferences view model obtained lazily from the reader's TTS view model. Separately,
 * the editor flow is collected while the lifecycle is RESUMED. Each emission rounds the speed to
 * one decimal and updates the label, the slider position and the highlighted preset. Showing and
 * dismissing the popup emit analytics events, and the dismiss events report the displayed speed
 * label.
 */
package com.solviria.app.reader.widget

import analytics.AnalyticsEvent
import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setOnSafeClick
import com.solviria.app.core.utils.ClickHaptics
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.tts.LocalTtsPreferencesEditor
import app.reader.databinding.SpeedSettingBaseBinding
import kotlinx.coroutines.launch
import logging.Logger
import math.MathUtils
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsSettings

@SuppressLint("ClickableViewAccessibility")
class TtsSpeedPopupWindow(
    context: Activity,
    private val readerViewModel: ReaderViewModel,
    override val lifecycle: Lifecycle,
    private val parentView: ViewGroup,
    onDismissAction: (() -> Unit)? = null,
) : BasePopup(context, lifecycle, parentView, onDismissAction) {

    /**
     * Stays null if DataBindingUtil.bind returns null, which is why UI access goes through safe
     * calls.
     */
    private var binding: SpeedSettingBaseBinding? = null
    /**
     * Kotlin lazy caches whatever the first access returns, including null when ttsViewModel is
     * null; later calls do not retry.
     */
    private val preferencesModelLazy by lazy { createPreferencesModel() }

    init {
        // The order matters: the layout must set contentView before binding, and the listeners and
        // observer both read binding.
        initLayout(R.layout.setting_tts_speed)
        binding = DataBindingUtil.bind(contentView)
        bindListeners()
        observeSpeedPreferences()
        // Offsets the content down by its own measured height; before any measure pass that height
        // is 0, so there is no shift.
        contentView.translationY = contentView.measuredHeight.toFloat()
    }

    // 滑动/点击 触发
    private fun commitSpeed(speedVal: Float) {
        // Only a LocalTtsPreferencesEditor is updated; any other editor type, or a null model,
        // skips both the write and the commit.
        val preferences = getPreferencesModel()?.editor?.value
        val pre = (preferences as? LocalTtsPreferencesEditor)?.apply {
            // Float-to-Double widening is not exact, for example 1.2f becomes 1.2000000476837158,
            // which the rounding in the observer absorbs.
            speedFlow.set(speedVal.toDouble())
            Logger.log("TtsSpeedPopupWindow", "commit local:${speedFlow.value}")
        }
        // A commit happens only when the editor matched, so nothing is committed for an
        // unsupported editor.
        if (pre != null) {
            getPreferencesModel()?.commit()
        }
    }

    private fun getPreferencesModel(): UserPreferencesViewModel<AndroidTtsSettings, AndroidTtsPreferences>? {
        return preferencesModelLazy
    }

    private fun bindListeners() {
        binding?.apply {
            imgSlideClose.setOnSafeClick {
                dismissOnClick(it)
            }
            // Each value change from the slider commits right away.
            speedBarTts.setOnValueChangeListener(object : ScaleRuleView.OnValueChangeListener {
                override fun onValueChanged(value: Float) {
                    onSpeedChanged(value)
                }
            })

            tvSpeed10.setOnSafeClick {
                // The binding is passed into the handler, and each preset click runs a haptic
                // before committing its fixed speed.
                onSpeed10Click(binding!!, it)
            }
            tvSpeed12.setOnSafeClick {
                onSpeed12Click(binding!!, it)
            }
            tvSpeed15.setOnSafeClick {
                onSpeed15Click(binding!!, it)
            }
            tvSpeed20.setOnSafeClick {
                onSpeed20Click(binding!!, it)
            }
            tvSpeed30.setOnSafeClick {
                onSpeed30Click(binding!!, it)
            }
        }
    }

    // 点击关闭
    private fun dismissOnClick(imgSlideClose: View) {
        dismiss()
    }

    private fun onSpeedChanged(speedVal: Float) {
        commitSpeed(speedVal)
    }

    private fun onSpeed10Click(binding: SpeedSettingBaseBinding, view: View) {
        binding.speedBarTts.context.let { ClickHaptics.performHaptic(it) }
        commitSpeed(1f)
    }

    private fun onSpeed12Click(binding: SpeedSettingBaseBinding, view: View) {
        binding.speedBarTts.context.let { ClickHaptics.performHaptic(it) }
        commitSpeed(1.2f)
    }

    private fun onSpeed15Click(binding: SpeedSettingBaseBinding, view: View) {
        binding.speedBarTts.context.let { ClickHaptics.performHaptic(it) }
        commitSpeed(1.5f)
    }

    private fun onSpeed20Click(binding: SpeedSettingBaseBinding, view: View) {
        binding.speedBarTts.context.let { ClickHaptics.performHaptic(it) }
        commitSpeed(2f)
    }

    private fun onSpeed30Click(binding: SpeedSettingBaseBinding, view: View) {
        binding.speedBarTts.context.let { ClickHaptics.performHaptic(it) }
        commitSpeed(3f)
    }

    private fun createPreferencesModel(): UserPreferencesViewModel<AndroidTtsSettings, AndroidTtsPreferences>? {
        return readerViewModel.ttsViewModel?.createPreferencesViewModel()
    }

    // 选中按钮
    private fun selectSpeedButton(tvDefaultSpeed: AppCompatTextView?) {
        // 重置所有按钮为默认样式
        applyDefaultStyle(binding?.tvSpeed10)
        // All five presets are reset first, so at most one stays highlighted; a null argument
        // leaves them all in the default style.
        applyDefaultStyle(binding?.tvSpeed12)
        applyDefaultStyle(binding?.tvSpeed15)
        applyDefaultStyle(binding?.tvSpeed20)
        applyDefaultStyle(binding?.tvSpeed30)
        applySelectedStyle(tvDefaultSpeed)
    }

    private fun applySelectedStyle(tvDefaultSpeed: AppCompatTextView?) {
        tvDefaultSpeed?.apply {
            // Colors and drawables are resolved from the popup's context, not the text view's.
            setTextColor(ContextCompat.getColor(this@TtsSpeedPopupWindow.context, R.color.reader_text_color_dialog_btn_sel))
            background = ContextCompat.getDrawable(this@TtsSpeedPopupWindow.context, R.drawable.bg_tts_speed_default_sel)
        }
    }

    private fun applyDefaultStyle(tv: AppCompatTextView?) {
        tv?.apply {
            setTextColor(ContextCompat.getColor(this@TtsSpeedPopupWindow.context, R.color.reader_color_text_1))
            background = ContextCompat.getDrawable(this@TtsSpeedPopupWindow.context, R.drawable.bg_tts_speed_default)
        }
    }

    // 打开window 发送notify
    override fun show(anchor: View) {
        super.show(anchor)
        // The show event is emitted only after the base popup has handled showing.
        Reader.emitAnalytics(AnalyticsEvent("Listener_Show_Speed"))
    }

    private fun highlightSpeedButton(speed: Float) {
        // 根据当前速度高亮对应的按钮
        when (speed) {
            // Float equality is exact. It matches because the observer rounds to one decimal
            // before converting, so 1.2 becomes 1.2f. A value such as 1.3 falls to else, and no
            // preset is highlighted.
            1f -> selectSpeedButton(binding?.tvSpeed10)
            1.2f -> selectSpeedButton(binding?.tvSpeed12)
            1.5f -> selectSpeedButton(binding?.tvSpeed15)
            2f -> selectSpeedButton(binding?.tvSpeed20)
            3f -> selectSpeedButton(binding?.tvSpeed30)
            else -> selectSpeedButton(null)
        }
    }

    companion object {}

    override fun onDismissed() {
        // Reports the displayed label text, not the numeric speed; with a null binding, Kotlin's
        // toString on null sends the text "null".
        super.onDismissed()
        // analytic of Reader_Result_SpeedValue
        Reader.emitAnalytics(AnalyticsEvent(
            eventName = "Reader_Result_SpeedValue",
            eventParams = mapOf("speed" to binding?.tvSpeedX?.text.toString())
        ))

        AnalyticsUtil.trackEvent("rdify_ainvest_reader_speedSetting_speedBtn",
            mutableMapOf("value" to binding?.tvSpeedX?.text.toString()))
    }

    private fun updateSpeedText(speed: Double) {
        showSpeedText(speed)
    }

    // 获取 speed 更新 UI
    private fun observeSpeedPreferences() {
        lifecycleScope.launch {
            // Collection starts each time the lifecycle reaches RESUMED and is cancelled when it
            // drops below that state.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // return@repeatOnLifecycle ends only this pass, so a missing model or editor is
                // checked again on the next resume.
                val preferencesModel = peekPreferencesModel() ?: return@repeatOnLifecycle
                val d = preferencesModel.editor ?: return@repeatOnLifecycle
                d.collect { it ->
                    (it as? LocalTtsPreferencesEditor)?.apply {
                        Logger.log("TtsSpeedPopupWindow", "LocalTtsPreferencesEditor:${speedFlow.value}")
                        // A null speed counts as 1.0. For example, 1.2000000476837158 scales to
                        // 12.000000476837158, which MathUtils.round turns into a whole number
                        // before the division by 10.0 restores one decimal.
                        val r = MathUtils.round((speedFlow.value ?: 1.0) * 10) / 10.0
                        updateSpeedText(r)
                    }
                }
            }
        }
    }

    private fun peekPreferencesModel(): UserPreferencesViewModel<AndroidTtsSettings, AndroidTtsPreferences>? {
        return getPreferencesModel()
    }

    private fun showSpeedText(speed: Double) {
        binding?.apply {
            // Formats the str_speed_x resource with the Double's text form, for example "1.2".
            tvSpeedX.text = tvSpeedX.resources.getString(com.solviria.app.resource.R.string.str_speed_x, speed.toString())
            speedBarTts.setCurrentValue(speed.toFloat())
            val spd = speed.toFloat()
            // The preset highlight is derived from the same rounded value as the label, so the two
            // stay consistent.
            highlightSpeedButton(spd)
        }
    }
}
