/*
 * Bottom-sheet dialog that lets the reader switch a PDF between a white and a black color mode and
 * between vertical scrolling and horizontal page turning. initView binds the layout, wires the
 * click and selection listeners, starts the observers and paints with the fragment's current
 * resources. A color pick goes through updateColorMode, which repaints from a Resources object
 * with day or night forced and then notifies the host listener. A page-turn pick goes through
 * updatePageTurnMode, which writes the Pdfium scroll axis and commits. While resumed, editor
 * emissions flow back into the selection and pageTurnMode; nightMode is replayed on configuration
 * change, and pageTurnMode is reported to analytics in onStop.
 */
package com.solviria.app.reader.widget

import android.content.DialogInterface
import android.content.res.Configuration
import android.content.res.Resources
import android.view.Gravity
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import analytics.AnalyticsEvent
import theme.ColorMode
import com.solviria.app.core.R as CoreR
import com.solviria.app.core.extensions.setOnSafeClickListener
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import com.solviria.app.core.utils.ClickHaptics
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.utils.BackgroundFileUtils
import app.reader.databinding.DialogSettingsPdfBinding
import telsaria.TelsaRiaData
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.adapter.pdfium.navigator.PdfiumPreferencesEditor
import org.readium.r2.navigator.preferences.Axis

/**
 * PDF专用的设置对话框
 * 只包含Color Mode和Page Turn Mode两个设置
 */
class SettingDialogPdf : BaseDialog(), NightModeListener {
    /**
     * Invoked just before dismiss() by the close view and blank-space taps only, so a dismissal
     * from any other path skips it; while null, those taps only dismiss.
     */
    private var onCancelCallback: (() -> Unit)? = null
    /**
     * Invoked from onDismiss after the superclass call, so it runs on every dismissal, after
     * onCancelCallback when a tap caused it.
     */
    private var onDismissCallback: (() -> Unit)? = null

    private lateinit var binding: DialogSettingsPdfBinding

    /**
     * Stays null until a color is picked or onNightModeChanged runs; while null,
     * onConfigurationChanged repaints nothing and the colors from initView stay.
     */
    private var nightMode: Boolean? = null

    /**
     * Set by updatePageTurnMode and by Pdfium editor emissions, so analytics reports the current
     * axis.
     */
    private var pageTurnMode: String = "scroll" // 默认滚动模式

    // 颜色模式改变回调
    private var colorModeChangeListener: ((ColorMode) -> Unit)? = null

    // 使用readerViewModel来访问数据功能
    private val readerViewModel: ReaderViewModel by activityViewModels()
    /**
     * Read lazily from the activity-scoped ReaderViewModel on first use, from initView onward;
     * whatever it returns, null included, is kept for the dialog's lifetime.
     */
    private val userPreferencesViewModel: UserPreferencesViewModel<*, *>? by lazy {
        readerViewModel.userPreferencesViewModel
    }

    /**
     * 获取用户偏好设置视图模型
     */
    @JvmName("getUserPreferencesViewModelFn")
    private fun getUserPreferencesViewModel(): UserPreferencesViewModel<*, *>? {
        // Shared by updatePageTurnMode and setupObserver, so both work with the same cached
        // instance.
        return userPreferencesViewModel
    }

    /**
     * 根据日夜模式创建对应的资源
     */
    private fun createModeResources(isNightMode: Boolean): Resources {
        val context = requireContext()
        // A copy of the configuration is edited, so the fragment's own resources keep their real
        // night mode.
        val config = Configuration(resources.configuration)
        // Clears only the night bits and keeps the type bits: UI_MODE_TYPE_NORMAL with
        // UI_MODE_NIGHT_NO becomes UI_MODE_TYPE_NORMAL with UI_MODE_NIGHT_YES when isNightMode is
        // true.
        config.uiMode = config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()
        config.uiMode = config.uiMode or if (isNightMode) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO

        // The new context resolves night-qualified resources for the forced mode, whatever mode
        // the app itself is in.
        return context.createConfigurationContext(config).resources
    }

    /**
     * 应用颜色模式相关的颜色
     */
    private fun applyColorModeColors(modeResources: Resources) {
        // Colors are read with a null theme, so only the qualifiers of modeResources decide which
        // value comes back.
        val strokeColor = ResourcesCompat.getColor(modeResources, R.color.reader_setting_item_stroke_color, null)
        binding.colorSelection.setSelectedStrokeColor(strokeColor)

        val whiteColor = ResourcesCompat.getColor(modeResources, R.color.reader_color_bg_white, null)
        val blackColor = ResourcesCompat.getColor(modeResources, R.color.reader_color_bg_black, null)
        binding.whiteCard.setCardBackgroundColor(whiteColor)
        binding.blackCard.setCardBackgroundColor(blackColor)

        val whiteCardStrokeColor = ResourcesCompat.getColor(modeResources, R.color.reader_white_stroke_color, null)
        binding.whiteCard.setNormalStrokeColor(whiteCardStrokeColor)
    }

    /**
     * 设置颜色模式变化监听器
     */
    private fun setupColorModeListener() {
        // Only the tag decides the mode; a tag other than the two card ids triggers haptics but
        // changes nothing.
        binding.colorSelection.setOnSelectChangeListener { index, tag ->
            ClickHaptics.perform(requireContext())

            when (tag) {
                R.id.color_white -> updateColorMode(ColorMode.WhiteMode)
                R.id.color_black -> updateColorMode(ColorMode.BlackMode)
            }
        }
    }

    /**
     * 应用页面翻转模式相关的颜色
     */
    private fun applyPageTurnColors(modeResources: Resources) {
        val strokeColor = ResourcesCompat.getColor(modeResources, R.color.reader_setting_item_stroke_color, null)
        val selectedBgColor = ResourcesCompat.getColor(modeResources, R.color.reader_color_setting_item_sel, null)
        val normalBgColor = ResourcesCompat.getColor(modeResources, R.color.reader_color_setting_item_nor, null)

        binding.pageTurnSelection.setSelectedStrokeColor(strokeColor)
        binding.pageTurnSelection.setSelectedBgColor(selectedBgColor)
        binding.pageTurnSelection.setNormalBgColor(normalBgColor)

        // The icons are reloaded from modeResources so that any night variants of the drawables
        // apply too.
        val scrollIcon = ResourcesCompat.getDrawable(modeResources, R.drawable.ic_scroll, null)
        val aroundIcon = ResourcesCompat.getDrawable(modeResources, R.drawable.ic_around, null)
        binding.scrollIcon.setImageDrawable(scrollIcon)
        binding.aroundIcon.setImageDrawable(aroundIcon)
    }

    /**
     * 设置翻页模式变化监听器
     */
    private fun setupPageTurnListener() {
        // The scroll card maps to a vertical axis and the around card to a horizontal one; any
        // other tag is ignored after the haptic feedback.
        binding.pageTurnSelection.setOnSelectChangeListener { index, tag ->
            ClickHaptics.perform(requireContext())

            when (tag) {
                R.id.page_turn_scroll -> updatePageTurnMode(true)  // 垂直模式
                R.id.page_turn_around -> updatePageTurnMode(false) // 水平模式
            }
        }
    }

    /**
     * 更新颜色模式
     */
    private fun updateColorMode(colorMode: ColorMode) {
        Logger.d(TAG, "updateColorMode: 设置颜色模式 = $colorMode")
        nightMode = colorMode.isNight
        // The dialog repaints itself first, and only then is the host told about the new mode.
        onNightModeChanged(colorMode.isNight)
        // 通知颜色模式变化
        colorModeChangeListener?.invoke(colorMode)
    }

    /**
     * 从用户偏好设置中更新颜色模式选中状态
     */
    private fun updateColorModeFromPreferences(editor: Any?) {
        // 更新颜色模式选中状态
        lifecycleScope.launch {
            // The color mode is resolved by a suspend call, so each editor emission launches a
            // separate coroutine in lifecycleScope.
            updateColorModeSelectionFromPreference()
        }
    }

    /**
     * 更新颜色模式选中状态
     */
    private fun updateColorModeSelection(colorMode: ColorMode) {
        Logger.d(TAG, "updateColorModeSelection: 更新颜色模式选中状态 = $colorMode")
        // Passes false for the second argument of setCurrentSelected, unlike the isInit value that
        // updatePageTurnSelection forwards.
        when (colorMode) {
            is ColorMode.WhiteMode -> {
                binding.colorSelection.setCurrentSelected(R.id.color_white, false)
            }

            is ColorMode.BlackMode -> {
                binding.colorSelection.setCurrentSelected(R.id.color_black, false)
            }

            else -> {
                // Any other ColorMode shows white as selected, so the two-card control always has
                // one card chosen.
                binding.colorSelection.setCurrentSelected(R.id.color_white, false)
            }
        }
    }

    private suspend fun updateColorModeSelectionFromPreference() {
        val currentColorMode = resolvePdfColorModeSelection()
        updateColorModeSelection(currentColorMode)
    }

    /**
     * 更新日夜模式UI
     */
    private fun updateDayNightModeUi(modeResources: Resources) {
        Logger.d(TAG, "updateDayNightMode: 更新日夜模式UI")
        // Returns without touching the binding if the fragment is detached or has no view, because
        // onNightModeChanged can also be reached through NightModeListener or a configuration
        // change.
        if (!isAdded || view == null || context == null) return

        // 更新对话框背景
        binding.dialogRoot.background = ResourcesCompat.getDrawable(modeResources, R.drawable.bg_reader_dialog, null)
        val closeViewBg = ResourcesCompat.getDrawable(modeResources, R.drawable.bg_reader_dialog_drag_close, null)
        binding.closeView.background = closeViewBg

        // 更新文字颜色
        val textColor = ResourcesCompat.getColor(modeResources, R.color.reader_color_font_slide_text, null)
        binding.textSlideTitle.setTextColor(textColor)
        binding.textSlideHint.setTextColor(textColor)

        val settingTextColor = ResourcesCompat.getColor(modeResources, R.color.reader_color_text_2, null)
        binding.textPrimary.setTextColor(settingTextColor)
        binding.textSecondary.setTextColor(settingTextColor)

        // 应用颜色模式相关的颜色
        applyColorModeColors(modeResources)

        // 应用页面翻转相关的颜色
        applyPageTurnColors(modeResources)

        Logger.d(TAG, "updateDayNightMode: 日夜模式UI更新完成")
    }

    /**
     * 更新翻页模式（垂直/水平）
     */
    private fun updatePageTurnMode(isVertical: Boolean) {
        Logger.d(TAG, "updatePageTurnMode: 设置翻页模式 = ${if (isVertical) "滚动" else "翻页"}")
        // Set before the editor check, so analytics reports the user's choice even when the editor
        // is not a Pdfium one.
        pageTurnMode = if (isVertical) "scroll" else "slide"

        // 更新用户偏好设置中的翻页模式
        val viewModel = getUserPreferencesViewModel()
        // Null when there is no preferences view model, no editor flow, or no current value; any
        // of these falls through to the else branch.
        val currentEditor = viewModel?.editor?.value

        // PDF编辑器使用scroll设置
        if (currentEditor is PdfiumPreferencesEditor) {
            val pdfEditor = currentEditor as PdfiumPreferencesEditor
            // The axis is set on the editor and commit() is then called on the same view model; a
            // horizontal axis is the slide mode.
            pdfEditor.scrollAxis.set(
                if (isVertical) Axis.VERTICAL else Axis.HORIZONTAL
            )
            getUserPreferencesViewModel()?.commit()
            Logger.d(TAG, "updatePageTurnMode: PDF 翻页模式设置完成")
        } else {
            Logger.d(TAG, "updatePageTurnMode: 当前编辑器不支持PDF翻页模式设置")
        }
    }

    /**
     * 更新翻页模式选中状态
     */
    private fun updatePageTurnSelection(isVertical: Boolean, isInit: Boolean) {
        if (isVertical) {
            // The isInit value is passed straight to the selection control; onEditorChanged passes
            // false.
            binding.pageTurnSelection.setCurrentSelected(R.id.page_turn_scroll, isInit)
        } else {
            binding.pageTurnSelection.setCurrentSelected(R.id.page_turn_around, isInit)
        }
    }

    private fun onEditorChanged(editor: Any?) {
        val isVertical = when (editor) {
            is PdfiumPreferencesEditor -> {
                // Any value other than HORIZONTAL counts as vertical: VERTICAL selects the scroll
                // card and sets pageTurnMode to "scroll". A non-Pdfium editor selects the around
                // card but leaves pageTurnMode unchanged.
                editor.scrollAxis.value != Axis.HORIZONTAL
            }

            else -> false
        }

        updatePageTurnSelection(isVertical, false)
        if (editor is PdfiumPreferencesEditor) pageTurnMode = if (isVertical) "scroll" else "slide"
        // The color selection is refreshed along with every editor emission.
        updateColorModeFromPreferences(editor)
    }

    private fun setupClickListeners() {
        // 关闭按钮
        binding.closeView.setOnClickListener {
            // Dismissing afterwards also runs onDismiss, so the dismiss callback follows the
            // cancel callback.
            onCancelCallback?.invoke()
            dismiss()
        }

        // 空白区域点击取消
        binding.spaceView.setOnSafeClickListener {
            onCancelCallback?.invoke()
            dismiss()
        }

        // The selection listeners can be attached here because initView has already assigned the
        // binding.
        setupColorModeListener()
        setupPageTurnListener()

    }

    /**
     * 记录PDF设置相关的分析事件
     */
    private fun recordAnalytics() {
        Logger.d(TAG, "recordAnalytics: 开始记录PDF设置分析事件")
        // Snapshot of the last mode set; it keeps "scroll" if the user made no pick and no Pdfium
        // editor was emitted.
        val pageMode = pageTurnMode
        Logger.d(TAG, "recordAnalytics: 翻页模式 = $pageMode")

        // 记录样式设置事件
        Reader.emitAnalytics(
            AnalyticsEvent(
                eventName = "Reader_Result_ApplyStyleSettings",
                eventParams = mapOf(
                    "page_mode" to pageMode
                )
            )
        )
        Logger.d(TAG, "recordAnalytics: PDF设置分析事件记录完成")
    }

    private suspend fun resolvePdfColorModeSelection(): ColorMode {
        // Priority order: a custom background image, then a custom color style, then the view
        // model's stored mode. With a custom image for which isBlackBackground is true, the result
        // is BlackMode whatever the other settings hold.
        val customState = ReaderPreference.getCustomBackgroundImageState()
        if (customState.isCustomized) {
            return if (BackgroundFileUtils.isBlackBackground(customState)) {
                ColorMode.BlackMode
            } else {
                ColorMode.WhiteMode
            }
        }

        if (ReaderPreference.isCustomColorModeEnabled()) {
            val styleId = ReaderPreference.getColorModeValue()
            return if (BackgroundFileUtils.isBlackColor(styleId)) {
                ColorMode.BlackMode
            } else {
                ColorMode.WhiteMode
            }
        }
        // Returned as resolve() gives it; a mode other than white or black is shown as white by
        // updateColorModeSelection.
        return readerViewModel.loadColorMode().resolve()
    }

    /**
     * 设置颜色模式变化监听器
     */
    fun setColorModeChangeListener(listener: ((ColorMode) -> Unit)?) {
        // Passing null removes the listener, so later color picks notify no one.
        this.colorModeChangeListener = listener
    }

    companion object {
        private const val TAG = "SettingDialogPdf"

        fun newInstance(): SettingDialogPdf {
            return SettingDialogPdf()
        }
    }

    /**
     * The getter builds a new TelsaRiaData on each read, with ll_content as the gesture root view.
     */
    override val behaviorConfig: TelsaRiaData
        get() = TelsaRiaData(
            enabled = true,
            gestureRootViewResId = R.id.ll_content
        )

    override fun getLayoutId(): Int = R.layout.dialog_settings_pdf

    override fun onDialogReady() {
        // 空实现
    }

    override fun onDialogCreated() {
        setCancelable(true)
        // The same gravity and animation are applied again in onDialogShow.
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(CoreR.style.BottomSheetDialogAnimation)
        }
    }

    override fun initView(view: View) {
        super.initView(view)
        Logger.d(TAG, "initView: 开始初始化PDF设置视图")
        // Must come first, because the listeners, the observers and updateDayNightModeUi all use
        // the lateinit binding.
        binding = DialogSettingsPdfBinding.bind(view)

        // 设置点击事件
        setupClickListeners()
        setupObserver()
        // The first paint uses the fragment's own resources, so it follows the system night mode
        // and leaves nightMode null.
        updateDayNightModeUi(resources)
        Logger.d(TAG, "initView: PDF设置视图初始化完成")
    }

    override fun onDialogShow() {
        super.onDialogShow()
        // 底部对话框的特殊设置
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(CoreR.style.BottomSheetDialogAnimation)
            // The page shows through the blank space above the settings, which a tap closes.
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // If a mode was set, onNightModeChanged rebuilds Resources from the updated configuration
        // with that mode forced, then repaints.
        super.onConfigurationChanged(newConfig)
        // 配置变化时重新应用日夜模式
        nightMode?.let { onNightModeChanged(it) }
    }

    override fun onDismiss(dialog: DialogInterface) {
        Logger.d(TAG, "onDismiss: PDF设置对话框关闭")
        super.onDismiss(dialog)
        // Runs after the superclass handling, so the host sees the dialog as already dismissed.
        onDismissCallback?.invoke()
        Logger.d(TAG, "onDismiss: PDF设置对话框关闭回调完成")
    }

    override fun onStop() {
        // onStop can run more than once in a dialog's life, for example when the app goes to the
        // background, and each stop records one event.
        super.onStop()
        // 记录分析事件
        recordAnalytics()
    }

    override fun onNightModeChanged(isNightMode: Boolean) {
        Logger.d(TAG, "onDayNightModeChange: 日夜模式切换，isNight = $isNightMode")
        // Stored so that a later configuration change replays this mode.
        nightMode = isNightMode
        val modeResources = createModeResources(isNightMode)
        updateDayNightModeUi(modeResources)
    }

    private fun setupObserver() {
        // 监听用户偏好设置变化 - PDF编辑器使用scroll设置
        lifecycleScope.launch {
            // Collection runs only while resumed and restarts on every resume; if the view model
            // or its editor flow is null, this block ends and is tried again on the next resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                val viewModel = getUserPreferencesViewModel() ?: return@repeatOnLifecycle
                val editorFlow = viewModel.editor ?: return@repeatOnLifecycle

                editorFlow.collect { editor ->
                    onEditorChanged(editor)
                }
            }
        }
        
        // 更新颜色模式选中状态
        lifecycleScope.launch {
            // Runs once when the observers are set up, not tied to the resumed state, so the
            // initial color selection appears before any editor emission.
            updateColorModeSelectionFromPreference()
        }
        
    }

}
