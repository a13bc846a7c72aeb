/*
 * A bottom-anchored dialog sets the reader's text-to-speech timer, either from a drag on a scale
 * ruler or from one of five preset buttons (10, 20, 30, 60, 90 minutes), and stops it through a
 * switch. Every pick goes through startTimer, which first redraws the ruler and preset highlight
 * through updateMinutes and then hands the minutes to ttsViewModel. In the other direction, the
 * dialog collects timerManager's timerUiState, which drives the switch and the countdown view. The
 * isDragging flag keeps that stream from overwriting the ruler during a drag. All UI work goes
 * through the nullable binding, so if binding fails in initView, every binding?. block does
 * nothing.
 */
package com.solviria.app.reader.widget

import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setOnSafeClickListener
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import com.solviria.app.core.utils.ClickHaptics
import com.solviria.app.reader.R
import app.reader.databinding.SettingTimerBinding
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.utils.extensions.formatHour
import telsaria.TelsaRiaData
import kotlinx.coroutines.launch
import logging.Logger

/**
 * 定时器设置对话框
 * 用于设置 TTS 朗读的播放时长，支持定时器设置
 */
class TimerDialog : BaseDialog() {

    /**
     * Set in initView. It stays null when binding fails, which makes every later UI update a
     * silent no-op.
     */
    private var binding: SettingTimerBinding? = null
    /**
     * The view model is scoped to the hosting activity, so the dialog and the reader page share
     * the same timer state.
     */
    private val readerViewModel: ReaderViewModel by activityViewModels()

    // 当前选中的分钟数
    private var currentMinutes = 0

    // 是否正在拖动刻度尺
    private var isDragging = false

    override fun getLayoutId() = R.layout.setting_timer

    override fun getTelsaRiaData(): TelsaRiaData = TelsaRiaData(
        true,
        gestureRootViewResId = R.id.rl_content
    )

    override fun initView(view: View) {
        super.initView(view)
        // This is registered before binding is attempted, so a cancel still reports through
        // stopTimerOnCancel even if binding throws.
        setOnCancelAction {
            stopTimerOnCancel()
        }
        try {
            // If bind returns null or a different binding type, the cast throws. The catch leaves
            // binding null.
            val binding = DataBindingUtil.bind<ViewDataBinding>(rootView) as SettingTimerBinding
            this.binding = binding
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Listeners are set up only after binding is assigned, because setupListeners works
        // entirely inside binding?.apply.
        setupListeners()
    }

    override fun initWindow() {
        this.isCancelable = true
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
        }
    }

    override fun initData() {
        Logger.d(logTag, "TimerDialog initData: 开始初始化定时器状态")
        // 开始观察定时器状态
        observeTimerState()
        // 设置开关监听器
        setupSwitchListeners()
        Logger.d(logTag, "TimerDialog initData: 初始化完成")
    }

    /**
     * 设置定时器事件监听
     */
    private fun setupListeners() {
        binding?.apply {
            // 关闭按钮
            imgSlideClose.setOnSafeClickListener { view ->
                onCloseClick(view)
            }

            // 刻度尺监听
            scaleRuleView.setOnValueChangeListener(object : ScaleRuleView.OnValueChangeListener {
                // Release of the ruler. isDragging is cleared first so the next emitted state can
                // update the UI again. The value is truncated, so 45.7 becomes 45 minutes, which
                // matches no preset and leaves every button unhighlighted.
                override fun onValueChanged(value: Float) {
                    isDragging = false
                    val minutes = value.toInt()
                    startTimer(minutes)
                }
            })
            scaleRuleView.setOnValueMoveListener(object : ScaleRuleView.OnValueMoveListener {
                override fun onValueMoved(value: Float) {
                    // A drag only previews the formatted time locally. isDragging stops the
                    // collector from replacing this preview with the real remaining time.
                    isDragging = true
                    if (value > 0f) {
                        showCountdownView(true, formatHour(value.toInt()))
                    } else {
                        // With display false, the "00:00" text is ignored. Only the preset layout
                        // is shown again.
                        showCountdownView(false, "00:00")
                    }
                }
            })

            // Each preset gives haptic feedback through the ruler's context and then calls
            // startTimer with its fixed minute count.
            llTimer10.setOnSafeClickListener { view ->
                onTimer10Click(this, view)
            }
            llTimer20.setOnSafeClickListener { view ->
                onTimer20Click(this, view)
            }
            llTimer30.setOnSafeClickListener { view ->
                onTimer30Click(this, view)
            }
            llTimer60.setOnSafeClickListener { view ->
                onTimer60Click(this, view)
            }
            llTimer90.setOnSafeClickListener { view ->
                onTimer90Click(this, view)
            }
        }
    }


    /**
     * 10分钟按钮点击处理
     */
    private fun onTimer10Click(viewBinding: SettingTimerBinding, view: View) {
        ClickHaptics.performClick(viewBinding.scaleRuleView.context)
        startTimer(10)
    }

    /**
     * 20分钟按钮点击处理
     */
    private fun onTimer20Click(viewBinding: SettingTimerBinding, view: View) {
        ClickHaptics.performClick(viewBinding.scaleRuleView.context)
        startTimer(20)
    }

    /**
     * 30分钟按钮点击处理
     */
    private fun onTimer30Click(viewBinding: SettingTimerBinding, view: View) {
        ClickHaptics.performClick(viewBinding.scaleRuleView.context)
        startTimer(30)
    }

    /**
     * 60分钟按钮点击处理
     */
    private fun onTimer60Click(viewBinding: SettingTimerBinding, view: View) {
        ClickHaptics.performClick(viewBinding.scaleRuleView.context)
        startTimer(60)
    }

    /**
     * 90分钟按钮点击处理
     */
    private fun onTimer90Click(viewBinding: SettingTimerBinding, view: View) {
        ClickHaptics.performClick(viewBinding.scaleRuleView.context)
        startTimer(90)
    }

    /**
     * 关闭按钮点击处理
     */
    private fun onCloseClick(view: View) {
        dismiss()
    }

    /**
     * 开关点击处理
     */
    private fun setupSwitchListeners() {
        binding?.switchTimer?.apply {
            // 点击监听
            setOnClickListener { view ->
                onSwitchClick(view)
            }
            // 状态变化监听
            setOnCheckedChangeListener { buttonView, isChecked ->
                onSwitchChanged(buttonView, isChecked)
            }
        }
    }

    /**
     * 停止计时器（在Dialog取消时调用）
     */
    private fun stopTimerOnCancel() {
        // Runs only through the cancel action registered in initView.
        readerViewModel?.ttsViewModel?.timerManager?.reportSetTimer()
    }

    private fun onSwitchClick(view: View) {
        // The event is tracked on every click of the switch, whichever state it moves to.
        AnalyticsUtil.trackEvent("rdify_ainvest_reader_timerDialog_timerSwitch")
    }

    /**
     * 开关状态变化处理
     */
    private fun onSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
        Logger.d(logTag, "开关状态变化: isChecked=$isChecked")
        // isPressed separates user toggles from the programmatic isChecked writes in
        // setSwitchChecked, which also fire this listener. Without this check, every emitted state
        // would stop or restart the timer. Turning the switch off stops the timer and resets the
        // ruler to 0, which clears every highlight. Turning it on starts the default of 30
        // minutes.
        if (!isChecked && buttonView.isPressed) {
            // 用户关闭开关，停止计时器
            Logger.d(logTag, "用户关闭开关，停止定时器")
            readerViewModel?.ttsViewModel?.timerManager?.reportStopTime()
            readerViewModel?.ttsViewModel?.timerManager?.stopTtsTimer()
            updateMinutes(0)
        } else if(buttonView.isPressed) {
            startTimer(30)
        }
    }

    /**
     * 开始定时器
     */
    private fun startTimer(minutes: Int) {
        Logger.d(logTag, "设置定时器: $minutes 分钟")
        // 同步定时器UI状态
        updateMinutes(minutes)
        readerViewModel?.ttsViewModel?.setTimer(minutes)
    }

    /**
     * 更新分钟显示
     */
    private fun updateMinutes(minutes: Int) {
        currentMinutes = minutes
        binding?.apply {
            scaleRuleView.setCurrentValue(minutes.toFloat())
            highlightPresetButton(minutes)
        }
    }

    /**
     * 高亮显示预设按钮
     */
    private fun highlightPresetButton(minutes: Int) {
        binding?.apply {
            // Only exact preset values get a highlight. For example, 45 falls to else, which
            // leaves all five buttons in the default style.
            when(minutes) {
                10 -> selectPreset(tvTimer10, tvUnit10, llTimer10)
                20 -> selectPreset(tvTimer20, tvUnit20, llTimer20)
                30 -> selectPreset(tvTimer30, tvUnit30, llTimer30)
                60 -> selectPreset(tvTimer60, tvUnit60, llTimer60)
                90 -> selectPreset(tvTimer90, tvUnit90, llTimer90)
                else -> selectPreset(null, null, null)
            }
        }
    }

    private fun selectPreset(tvNum: AppCompatTextView?, tvUnit: AppCompatTextView?, llDefaultTimer: LinearLayout?) {
        binding?.apply {
            // All five buttons are reset before one is selected, so at most one stays highlighted.
            // The else branch passes nulls, which applySelectedStyle skips.
            applyDefaultStyle(tvTimer10, tvUnit10, llTimer10)
            applyDefaultStyle(tvTimer20, tvUnit20, llTimer20)
            applyDefaultStyle(tvTimer30, tvUnit30, llTimer30)
            applyDefaultStyle(tvTimer60, tvUnit60, llTimer60)
            applyDefaultStyle(tvTimer90, tvUnit90, llTimer90)
        }
        applySelectedStyle(tvNum, tvUnit, llDefaultTimer)
    }

    private fun applySelectedStyle(tv: AppCompatTextView?, tvUnit: AppCompatTextView?, ll: LinearLayout?) {
        tv?.apply {
            // requireContext throws if the fragment is no longer attached, so these style calls
            // assume the dialog is still shown.
            setTextColor(ContextCompat.getColor(requireContext(), R.color.reader_text_color_dialog_btn_sel))
        }
        tvUnit?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.reader_color_timer_unit_sel))
        }
        ll?.apply {
            background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_tts_speed_default_sel)
        }
    }

    private fun applyDefaultStyle(tv: AppCompatTextView?, tvUnit: AppCompatTextView?, ll: LinearLayout?) {
        tv?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.reader_color_text_1))
        }
        tvUnit?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.reader_color_timer_unit_normal))
        }
        ll?.apply {
            background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_tts_speed_default)
        }
    }

    /**
     * 观察定时器UI状态变化
     */
    private fun observeTimerState() {
        lifecycleScope.launch {
            // The collection runs in the dialog's lifecycleScope and is cancelled with that
            // lifecycle. If any link of the nullable chain is null, nothing is collected and the
            // coroutine simply ends.
            readerViewModel?.ttsViewModel?.timerManager?.timerUiState?.collect { state ->
                Logger.d(logTag, "定时器状态变化: isTimerRunning=${state.isTimerRunning}, totalMinutes=${state.totalMinutes}, remainingTime=${state.remainingTime}")

                // 更新开关状态
                setSwitchChecked(state.isTimerRunning)

                // 如果没有在拖动刻度尺，则更新UI
                if (!isDragging) {
                    // 直接更新倒计时显示
                    showCountdownView(state.isTimerRunning, state.remainingTime)

                    // 根据定时器状态更新当前分钟数
                    if (state.isTimerRunning) {
                        // 如果定时器正在运行，更新当前分钟数
                        currentMinutes = state.totalMinutes
                        // For example, a running timer with totalMinutes 60 moves the ruler to 60
                        // and highlights the 60 preset.
                        Logger.d(logTag, "定时器正在运行，更新当前分钟数为: $currentMinutes 分钟")

                        // 更新刻度尺和预设按钮
                        updateMinutes(currentMinutes)
                    } else {
                        // 如果定时器未运行，保持当前分钟数
                        Logger.d(logTag, "定时器未运行，当前分钟数保持为: $currentMinutes 分钟")
                    }
                }
            }
        }
    }

    /**
     * 设置开关状态
     */
    private fun setSwitchChecked(isTimerRunning: Boolean) {
        binding?.switchTimer?.apply {
            // 同步开关状态（定时器状态就是开关状态）
            Logger.d(logTag, "更新开关状态: isTimerRunning=$isTimerRunning, 当前开关状态=$isChecked")
            // This write fires onCheckedChangeListener, but onSwitchChanged does nothing for it
            // because isPressed is false.
            isChecked = isTimerRunning
            Logger.d(logTag, "更新后开关状态: isChecked=$isChecked")
        }
    }

    /**
     * 显示/隐藏倒计时视图
     * @param display 是否显示倒计时视图
     * @param time 倒计时时间字符串
     */
    private fun showCountdownView(display: Boolean, time: String) {
        binding?.apply {
            // The countdown replaces layoutPreset, which holds the ruler and the presets. In the
            // hidden branch, the time argument is not used.
            if (display) {
                // 显示倒计时，隐藏预设值和刻度尺
                layoutCountdown.visibility = View.VISIBLE
                layoutPreset.visibility = View.GONE
                tvCountdown.text = time

                Logger.d(logTag, "显示倒计时: $time")
            } else {
                // 显示预设值和刻度尺，隐藏倒计时
                layoutCountdown.visibility = View.GONE
                layoutPreset.visibility = View.VISIBLE

                Logger.d(logTag, "显示预设值和刻度尺")
            }
        }
    }

    companion object {
        /**
         * 创建新的TimerDialog实例
         */
        fun newInstance(): TimerDialog {
            // The dialog takes no arguments. All of its state comes from the shared view model
            // once it is shown.
            return TimerDialog()
        }
    }
}
