/*
 * Shows five sliders for line, paragraph, character and word spacing and margin. It saves each
 * chosen value either to the editor held by the user-preferences view model or, for a
 * NativeInitData publication and most sliders, to callbacks that the fragment's owner sets.
 * initSettingValues builds one SpacingSetting per slider, and the slider listeners, reset button
 * and resume-time refresh all use these settings to turn progress into values and label text. A
 * user change updates the label and a cached field, and then an update method saves it. The
 * listeners ignore progress set from code, so refreshing or resetting the sliders does not write
 * values back on its own. The labels are also read on stop and sent as an analytics event.
 */
package com.solviria.app.reader.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import analytics.AnalyticsEvent
import com.solviria.app.core.utils.ClickHaptics
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.utils.LanguageCodes
import com.solviria.app.reader.utils.extensions.resolveLanguage
import app.reader.databinding.FragmentSpacingSettingBinding
import editors.SpacingEditor
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.Logger
import palette.ColorPalette
import reader.session.NativeInitData
import settings.SpacingSetting
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 间距设置Fragment
 */
class SpacingSettingFragment : Fragment(), NightModeListener {

    /**
     * Shared with the host activity, so the publication and preferences seen here are the
     * activity's, and they can be read only once the fragment is attached.
     */
    private val readerViewModel by activityViewModels<ReaderViewModel>()
    /**
     * Resolved on first use and then kept. It may be null, and every access goes through ?., so a
     * null view model turns saves and refreshes into logging only.
     */
    private val userPreferencesViewModel by lazy { readerViewModel.userPreferencesViewModel }

    /**
     * Assigned in onCreateView. Every listener, refresh and onStop reads it, so none of them may
     * run before the view exists.
     */
    private lateinit var binding: FragmentSpacingSettingBinding

    /**
     * These settings are assigned only in initSettingValues. Reading one while it is unassigned
     * throws UninitializedPropertyAccessException. Handlers that catch Exception fall back to raw
     * progress, while the line-spacing slider leaves an unassigned setting untouched.
     */
    private lateinit var lineSpacingSetting: SpacingSetting
    private lateinit var paragraphSpacingSetting: SpacingSetting
    private lateinit var characterSpacingSetting: SpacingSetting
    private lateinit var wordSpacingSetting: SpacingSetting
    private lateinit var marginSetting: SpacingSetting

    /**
     * Set by the fragment's owner and invoked only from the back button's click listener.
     */
    var backCallback: (() -> Unit)? = null
    /**
     * Invoked after all five resets have run, so by then the cached fields already hold the reset
     * values.
     */
    private var resetCallback: (() -> Unit)? = null
    private var lineSpacingCallback: ((Double) -> Unit)? = null
    /**
     * Receives the fixed-layout line-spacing index from updateLineSpacing. That index uses a
     * different scale from the slider, as worked out there.
     */
    private var lineSpacingIndexCallback: ((Int) -> Unit)? = null
    private var paragraphSpacingIndexCallback: ((Int) -> Unit)? = null
    /**
     * Receives the fixed-layout character spacing converted to Float, otherwise unchanged.
     */
    private var characterSpacingCallback: ((Float) -> Unit)? = null
    /**
     * Receives the fixed-layout margin in sixteenths: the value times 16, truncated and kept at 0
     * or more.
     */
    private var marginCallback: ((Int) -> Unit)? = null

    /**
     * Hold the last value applied or loaded for each slider. Refreshes overwrite them from the
     * editor or, in fixed layout, from ColorPalette, and a null editor value keeps the cached one.
     */
    private var characterSpacing: Double = 0.0
    private var wordSpacing: Double = 0.0
    private var lineSpacing: Double = 1.5
    private var paragraphSpacing: Double = 1.0
    private var margin: Double = 1.0

    /**
     * One pending job per slider. Each drag step cancels the previous job, and touch start and
     * stop cancel it too, so only the newest progress is ever waiting to be saved.
     */
    private var lineSpacingJob: Job? = null
    private var paragraphSpacingJob: Job? = null
    private var characterSpacingJob: Job? = null
    private var wordSpacingJob: Job? = null
    private var marginJob: Job? = null

    companion object {
        private const val TAG = "SpacingSettingFragment"

        fun newInstance() = SpacingSettingFragment()
    }

    /**
     * 重置间距设置
     */
    private fun resetSpacingSettings() {
        Logger.i(TAG, "resetSpacingSettings: 重置间距设置")

        // The five resets run in a fixed order. Each moves its own slider and label and then calls
        // its update method, so each value is saved or sent on its own before resetCallback runs.
        resetLineSpacing()
        resetParagraphSpacing()
        resetCharacterSpacing()
        resetWordSpacing()
        resetMargin()

        resetCallback?.invoke()
    }

    /**
     * 重置词间距为原始数值
     */
    private fun resetWordSpacing() {
        // If the word setting is unassigned or throws, the whole reset falls back to slider 0,
        // label 0% and value 0.0.
        try {
            val defaultWordSpacingValue = 0.0
            // The setting is asked for the index of 0.0 rather than assuming index 0, because the
            // index scale belongs to the setting.
            val defaultIndex = wordSpacingSetting.indexOf(defaultWordSpacingValue)
            binding.wordSpacingSeekBar.progress = defaultIndex
            binding.wordSpacingText.text = wordSpacingSetting.formatValue(defaultIndex)
            // Moving the slider from code leaves fromUser false, so this call is the only save the
            // reset triggers.
            updateWordSpacing(defaultWordSpacingValue)
        } catch (e: Exception) {
            // 降级处理
            binding.wordSpacingSeekBar.progress = 0
            // This fallback label is built with the default locale, while the editor-branch
            // formats use Locale.US.
            binding.wordSpacingText.text = String.format("%d%%", 0)
            updateWordSpacing(0.0)
        }
    }

    /**
     * For each user step, the listener shows the formatted value, gives haptic feedback and saves
     * through a fresh job. If the setting is missing, the fallback reads progress as hundredths,
     * so progress 5 saves 0.05 and shows 5%.
     */
    private fun setupCharacterSpacingSeekBar() {
        binding.characterSpacingSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // fromUser is false when refreshes or resets set the progress, so those changes
                // never reach the save path.
                if (fromUser) {
                    binding.characterSpacingText.text = try {
                        characterSpacingSetting.formatValue(progress)
                    } catch (_: Exception) {
                        String.format("%d%%", progress)
                    }

                    ClickHaptics.perform(requireContext())
                    // Cancelling first keeps at most one pending save for this slider.
                    characterSpacingJob?.cancel()
                    characterSpacingJob = lifecycleScope.launch {
                        try {
                            updateCharacterSpacing(characterSpacingSetting.valueAt(progress))
                        } catch (_: Exception) {
                            updateCharacterSpacing(progress / 100.0)
                        }
                    }
                }
            }

            // Drops any save still pending from an earlier drag before a new drag begins.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                characterSpacingJob?.cancel()
            }

            // On release the final progress is applied again, so the last value is saved even if
            // its job was cancelled by a later step.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                characterSpacingJob?.cancel()
                ClickHaptics.perform(requireContext())
                // A null seekBar is treated as progress 0.
                val progress = seekBar?.progress ?: 0
                try {
                    val characterSpacingValue = characterSpacingSetting.valueAt(progress)
                    updateCharacterSpacing(characterSpacingValue)
                } catch (_: Exception) {
                    Logger.w(TAG, "onStopTrackingTouch: 字符间距不支持设置")
                    val characterSpacingValue = progress / 100.0
                    updateCharacterSpacing(characterSpacingValue)
                }
            }
        })
    }
    /**
     * 初始化行间距SeekBar
     */
    private fun setupLineSpacingSeekBar() {
        // This listener has the same flow as the others, but it has no try around valueAt or
        // formatValue and relies on the isInitialized checks instead.
        binding.lineSpacingSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser && ::lineSpacingSetting.isInitialized) {
                    binding.lineSpacingText.text = lineSpacingSetting.formatValue(progress)

                    // 使用协程保存进度
                    ClickHaptics.perform(requireContext())

                    // Replaces the pending job so only the latest step is saved.
                    lineSpacingJob?.cancel()
                    lineSpacingJob = lifecycleScope.launch {
                        updateLineSpacing(lineSpacingSetting.valueAt(progress))
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                lineSpacingJob?.cancel()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // 在用户停止拖拽时应用设置并触发回调
                lineSpacingJob?.cancel()
                // Returning before the haptic call means an unassigned setting produces neither a
                // save nor feedback on release.
                if (!::lineSpacingSetting.isInitialized) return

                ClickHaptics.perform(requireContext())

                val progress = seekBar?.progress ?: 0
                val lineSpacingValue = lineSpacingSetting.valueAt(progress)
                updateLineSpacing(lineSpacingValue)
            }
        })


    }
    /**
     * 初始化页边距SeekBar
     */
    private fun setupMarginSeekBar() {
        // The margin listener follows the same flow. Its fallback reads progress as hundredths for
        // both label and value, so progress 150 shows 1.5 and saves 1.5.
        binding.marginSeekBar.apply {
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    if (fromUser) {
                        binding.marginText.text = try {
                            marginSetting.formatValue(progress)
                        } catch (_: Exception) {
                            String.format("%.1f", progress / 100.0)
                        }
                        ClickHaptics.perform(requireContext())

                        marginJob?.cancel()
                        marginJob = lifecycleScope.launch {
                            try {
                                updateMargin(marginSetting.valueAt(progress))
                            } catch (_: Exception) {
                                updateMargin(progress / 100.0)
                            }
                        }
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    marginJob?.cancel()
                }

                // Applies the released progress once more. A failing setting is logged and
                // replaced by the hundredths reading.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    marginJob?.cancel()

                    ClickHaptics.perform(requireContext())

                    val progress = seekBar?.progress ?: 0
                    try {
                        val marginValue = marginSetting.valueAt(progress)
                        updateMargin(marginValue)
                    } catch (_: Exception) {
                        Logger.w(TAG, "onStopTrackingTouch: 边距不支持设置")
                        val pageMarginValue = progress / 100.0
                        updateMargin(pageMarginValue)
                    }
                }
            })
        }
    }
    /**
     * 监听用户首选项变化，更新间距设置UI
     */
    private fun setupObserver() {
        // Launched on the fragment's lifecycle. repeatOnLifecycle runs the block each time the
        // fragment reaches RESUMED and cancels it when the fragment drops below that state.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // The editor's current value is read once per resume rather than collected, so
                // editor changes made while the fragment stays resumed appear only at the next
                // resume.
                when (val editor = userPreferencesViewModel?.editor?.value) {
                    is SpacingEditor<*, *> -> {
                        updateUIFromPreferences(editor)
                    }
                }
            }
        }
    }
    /**
     * 初始化段间距SeekBar
     */
    private fun setupParagraphSpacingSeekBar() {
        // The paragraph fallback reads progress as tenths, so progress 12 shows 1.2 and saves 1.2.
        binding.paragraphSpacingSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    binding.paragraphSpacingText.text = try {
                        paragraphSpacingSetting.formatValue(progress)
                    } catch (_: Exception) {
                        String.format("%.1f", progress / 10.0)
                    }
                    // 使用协程保存进度
                    ClickHaptics.perform(requireContext())
                    paragraphSpacingJob?.cancel()
                    paragraphSpacingJob = lifecycleScope.launch {
                        try {
                            updateParagraphSpacing(paragraphSpacingSetting.valueAt(progress))
                        } catch (_: Exception) {
                            // The fallback saves tenths, matching the fallback label above.
                            updateParagraphSpacing(progress / 10.0)
                        }
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                paragraphSpacingJob?.cancel()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // 在用户停止拖拽时应用设置并触发回调

                paragraphSpacingJob?.cancel()
                ClickHaptics.perform(requireContext())
                val progress = seekBar?.progress ?: 0
                try {
                    val paragraphSpacingValue = paragraphSpacingSetting.valueAt(progress)
                    updateParagraphSpacing(paragraphSpacingValue)
                } catch (_: Exception) {
                    // The release fallback uses the same tenths reading without logging.
                    val paragraphSpacingValue = progress / 10.0
                    updateParagraphSpacing(paragraphSpacingValue)
                }
            }
        })
    }
    /**
     * Assigns all five settings, either from the editor's preference ranges or, in fixed layout,
     * from literal ranges. Otherwise it leaves them unassigned. setupSpacingOptions calls it
     * before attaching the listeners that read them.
     */
    private fun initSettingValues() {
        // The editor is read once here. If it later changes type, the settings built now remain.
        when (val editor = userPreferencesViewModel?.editor?.value) {
            is SpacingEditor<*, *> -> {
                // All five settings share the same mapping lambdas. toIndex multiplies by 10 and
                // truncates, and toValue divides by 10, so 1.5 becomes 15 and 15 becomes 1.5. With
                // Locale.US, the format lambda gives 1.5 for index 15 in every locale.
                lineSpacingSetting = SpacingSetting(
                    editor.lineSpacingPref.range(),
                    12,
                    20,
                    1,
                    1.5,
                    toIndex = {
                        (it * 10).toInt()
                    },
                    toValue = {
                        it / 10.0
                    },
                    format = {
                        String.format(Locale.US, "%.1f", it / 10.0)
                    })
                // The paragraph format uses the same tenths, so index 12 gives 1.2.
                paragraphSpacingSetting = SpacingSetting(
                    editor.paragraphSpacingPref.range(),
                    0,
                    20,
                    1,
                    1.0,
                    toIndex = {
                        (it * 10).toInt()
                    },
                    toValue = {
                        it / 10.0
                    },
                    format = {
                        String.format(Locale.US, "%.1f", it / 10.0)
                    })
                // The character format prints the index times 10 as a percentage, so index 3 shows
                // 30% while toValue gives 0.3.
                characterSpacingSetting = SpacingSetting(
                    editor.characterSpacingPref.range(),
                    0,
                    10,
                    1,
                    0.0,
                    toIndex = {
                        (it * 10).toInt()
                    },
                    toValue = {
                        it / 10.0
                    },
                    format = {
                        String.format(Locale.US, "%d%%", it * 10)
                    })
                // Word spacing uses the same percentage format as character spacing: index 5 shows
                // 50% and maps to 0.5.
                wordSpacingSetting = SpacingSetting(
                    editor.wordSpacingPref.range(),
                    0,
                    10,
                    1,
                    0.0,
                    toIndex = {
                        (it * 10).toInt()
                    },
                    toValue = {
                        it / 10.0
                    },
                    format = {
                        String.format(Locale.US, "%d%%", it * 10)
                    })

                // The margin uses the tenths mapping as well, and its format gives 4.0 for index
                // 40.
                marginSetting = SpacingSetting(
                    editor.marginPref.range(),
                    0,
                    40,
                    1,
                    1.0,
                    toIndex = {
                        (it * 10).toInt()
                    },
                    toValue = {
                        it / 10.0
                    },
                    format = {
                        String.format(Locale.US, "%.1f", it / 10.0)
                    })
            }
            else -> {
                // Without a SpacingEditor, only a fixed-layout publication gets settings, and its
                // ranges are literals rather than editor ranges.
                if (isFixedLayout()) {
                    // The fixed-layout formats use Locale.getDefault(), so in a locale with a
                    // decimal comma index 15 shows 1,5.
                    lineSpacingSetting = SpacingSetting(
                        0.8.rangeTo(2.5), 12, 20, 1, 1.5,
                        toIndex = {
                            (it * 10).toInt()
                        },
                        toValue = {
                            it / 10.0
                        },
                        format = {
                            String.format(Locale.getDefault(), "%.1f", it / 10.0)
                        })
                    paragraphSpacingSetting = SpacingSetting(
                        0.0.rangeTo(2.0), 0, 20, 1, 1.0,
                        toIndex = {
                            (it * 10).toInt()
                        },
                        toValue = {
                            it / 10.0
                        },
                        format = {
                            String.format(Locale.getDefault(), "%.1f", it / 10.0)
                        })
                    characterSpacingSetting = SpacingSetting(
                        0.0.rangeTo(1.0), 0, 10, 1, 0.0,
                        toIndex = {
                            (it * 10).toInt()
                        },
                        toValue = {
                            it / 10.0
                        },
                        format = {
                            String.format(Locale.getDefault(), "%d%%", it * 10)
                        })
                    wordSpacingSetting = SpacingSetting(
                        0.0.rangeTo(1.0), 0, 10, 1, 0.0,
                        toIndex = {
                            (it * 10).toInt()
                        },
                        toValue = {
                            it / 10.0
                        },
                        format = {
                            String.format(Locale.getDefault(), "%d%%", it * 10)
                        })

                    // refreshAllSpacingUI follows only after all five settings are assigned,
                    // because it reads four of them.
                    marginSetting = SpacingSetting(
                        0.0.rangeTo(4.0), 0, 40, 1, 1.0,
                        toIndex = {
                            (it * 10).toInt()
                        },
                        toValue = {
                            it / 10.0
                        },
                        format = {
                            String.format(Locale.getDefault(), "%.1f", it / 10.0)
                        })

                    // 刷新所有间距设置UI
                    refreshAllSpacingUI()
                } else {
                    // Here all five settings stay unassigned, so most handlers fall back to raw
                    // progress and the line-spacing slider does nothing.
                    Logger.w(TAG, "initSettingValues: 当前编辑器不支持间距设置")
                }
            }
        }
    }

    /**
     * 设置重置按钮
     */
    private fun setupResetButton() {
        // The reset applies the defaults immediately, with no confirmation step.
        binding.resetButton.setOnClickListener {
            Logger.i(TAG, "setupResetButton: 重置按钮被点击")
            resetSpacingSettings()
        }
    }

    private fun setupSpacingOptions() {
        Logger.i(TAG, "setupSpacingOptions: 初始化间距设置选项")
        // Must come first, because the listeners attached next and the fixed-layout refresh inside
        // it rely on the settings.
        initSettingValues()

        // 设置各个SeekBar
        setupLineSpacingSeekBar()
        setupParagraphSpacingSeekBar()
        setupCharacterSpacingSeekBar()
        setupWordSpacingSeekBar()
        setupMarginSeekBar()
    }

    /**
     * 初始化词间距SeekBar
     */
    private fun setupWordSpacingSeekBar() {
        // The word fallback reads progress as hundredths, so progress 20 saves 0.2 and shows 20%.
        binding.wordSpacingSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    binding.wordSpacingText.text = try {
                        wordSpacingSetting.formatValue(progress)
                    } catch (_: Exception) {
                        String.format("%d%%", progress)
                    }
                    ClickHaptics.perform(requireContext())
                    // 使用协程保存进度
                    wordSpacingJob?.cancel()
                    wordSpacingJob = lifecycleScope.launch {
                        try {
                            updateWordSpacing(wordSpacingSetting.valueAt(progress))
                        } catch (_: Exception) {
                            updateWordSpacing(progress / 100.0)
                        }
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                wordSpacingJob?.cancel()
            }

            // Re-applies the released progress, so the final value is saved even if the last job
            // was cancelled.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // 在用户停止拖拽时应用设置并触发回调
                wordSpacingJob?.cancel()
                ClickHaptics.perform(requireContext())
                val progress = seekBar?.progress ?: 0
                try {
                    val wordSpacingValue = wordSpacingSetting.valueAt(progress)
                    updateWordSpacing(wordSpacingValue)
                } catch (_: Exception) {
                    Logger.w(TAG, "onStopTrackingTouch: 词间距不支持设置")
                    val wordSpacingValue = progress / 100.0
                    updateWordSpacing(wordSpacingValue)
                }
            }
        })
    }

    /**
     * 更新字符间距
     */
    private fun updateCharacterSpacing(characterSpacing: Double) {
        Logger.i(TAG, "updateCharacterSpacing: 设置字符间距 = $characterSpacing")
        // The value is cached before branching, so it is kept even when no editor accepts it.
        this.characterSpacing = characterSpacing

        // Fixed layout bypasses the editor. The callback receives the value and nothing is
        // committed.
        if (isFixedLayout()) {
            characterSpacingCallback?.invoke(characterSpacing.toFloat())
            return
        }
        // 检查编辑器是否支持字符间距设置
        when (val editor = userPreferencesViewModel?.editor?.value) {
            is SpacingEditor<*, *> -> {
                // Exceptions from set or commit are only logged, so a rejected value leaves the
                // cached field changed and the editor as it was.
                try {
                    // 尝试设置字符间距
                    editor.characterSpacingPref.set(characterSpacing)
                    userPreferencesViewModel?.commit()

                    Logger.i(TAG, "updateCharacterSpacing: 字符间距设置完成")
                } catch (_: Exception) {
                    Logger.i(TAG, "updateCharacterSpacing: 当前编辑器不支持字符间距设置")
                }
            }

            else -> {
                Logger.i(TAG, "updateCharacterSpacing: 当前编辑器不支持字符间距设置")
            }
        }
    }

    /**
     * 从用户首选项更新字符间距UI
     */
    private fun updateCharacterSpacingUI(editor: SpacingEditor<*, *>) {
        // A failed cast, an unassigned setting or a failing indexOf all land in the catch, which
        // leaves the slider where it is and shows the cached value.
        try {
            val editorCharacterSpacing = editor.characterSpacingPref.value
            // A null editor value keeps the cached one. A value of another type throws here and
            // goes to the catch.
            characterSpacing = (editorCharacterSpacing as Double?) ?: characterSpacing

            // 设置SeekBar的最大值
            binding.characterSpacingSeekBar.max = characterSpacingSetting.maxIndex()

            // 设置当前进度
            val progress = characterSpacingSetting.indexOf(characterSpacing)
            binding.characterSpacingSeekBar.progress = progress
            // 更新显示的数值
            binding.characterSpacingText.text = characterSpacingSetting.formatValue(progress)

        } catch (_: Exception) {
            // 如果字符间距不支持设置，使用默认值
            Logger.i(TAG, "updateCharacterSpacingUI: 字符间距不支持设置，使用默认值")
            // The fallback label uses one decimal rather than the percentage format, so 0.3 shows
            // 0.3 instead of 30%.
            binding.characterSpacingText.text = String.format("%.1f", characterSpacing)
        }
    }

    /**
     * Unlike the other update methods, set and commit are not wrapped in try here, so their
     * exceptions reach the caller. lineSpacingCallback runs in the editor branch only after
     * commit.
     */
    private fun updateLineSpacing(lineSpacing: Double) {
        Logger.i(TAG, "updateLineSpacing: 设置行间距 = $lineSpacing")
        this.lineSpacing = lineSpacing

        if (isFixedLayout()) {
            // The fixed-layout index is the value times 10, divided by 1.25 and rounded. 1.5 gives
            // 12, 2.0 gives 16, and 0.8 gives 6.4 and so 6.
            val lineSpacingPref = (10.0 * lineSpacing) / 1.25
            // Clamped at 0, so a negative value never reaches the callback.
            val index = lineSpacingPref.roundToInt().coerceAtLeast(0)
            lineSpacingIndexCallback?.invoke(index)
            lineSpacingCallback?.invoke(lineSpacing)
            return
        }

        when (val editor = userPreferencesViewModel?.editor?.value) {
            is SpacingEditor<*, *> -> {
                editor.lineSpacingPref.set(lineSpacing)
                userPreferencesViewModel?.commit()
                Logger.i(TAG, "updateLineSpacing: 行间距设置完成")
                lineSpacingCallback?.invoke(lineSpacing)
            }

            else -> {
                Logger.i(TAG, "updateLineSpacing: 当前编辑器不支持行间距设置")
            }
        }
    }

    /**
     * 从用户首选项更新行间距UI
     */
    private fun updateLineSpacingUI(editor: SpacingEditor<*, *>) {
        // There is no try here. A failed cast or an unassigned setting escapes and stops
        // updateUIFromPreferences before the other four sliders are refreshed.
        val editorLineSpacing = editor.lineSpacingPref.value
        lineSpacing = (editorLineSpacing as Double?) ?: lineSpacing

        // 设置SeekBar的最大值
        binding.lineSpacingSeekBar.max = lineSpacingSetting.maxIndex()

        // 设置当前进度
        val progress = lineSpacingSetting.indexOf(lineSpacing)
        // Setting the progress from code leaves fromUser false, so the listener does not save it
        // back.
        binding.lineSpacingSeekBar.progress = progress

        // 更新显示的数值
        binding.lineSpacingText.text = lineSpacingSetting.formatValue(progress)
    }

    private fun updateMargin(margin: Double) {
        Logger.i(TAG, "updateMargin: 设置边距 = $margin")
        this.margin = margin
        // In fixed layout only the margin callback fires, and the editor is not consulted.
        if (isFixedLayout()) {
            // toInt truncates. 1.0 gives 16, and 1.55 gives 24.8 and so 24.
            val pageMargins = (margin * 16).toInt()
            marginCallback?.invoke(pageMargins.coerceAtLeast(0))
            return
        }

        // 检查编辑器是否支持页边距设置
        when (val editor = userPreferencesViewModel?.editor?.value) {
            is SpacingEditor<*, *> -> {
                try {
                    // 尝试设置页边距
                    editor.marginPref.set(margin)
                    userPreferencesViewModel?.commit()
                    Logger.i(TAG, "updateMargin: 边距设置完成")
                } catch (_: Exception) {
                    Logger.i(TAG, "updateMargin: 当前编辑器不支持边距设置")
                }
            }

            else -> {
                Logger.i(TAG, "updateMargin: 当前编辑器不支持边距设置")
            }
        }
    }

    /**
     * 从用户首选项更新页边距UI
     */
    private fun updateMarginUI(editor: SpacingEditor<*, *>) {
        // Any failure below leaves the slider in place and only rewrites the label from the cached
        // margin.
        try {
            val editorMargin = editor.marginPref.value
            margin = (editorMargin as Double?) ?: margin

            // 设置SeekBar的最大值
            binding.marginSeekBar.max = marginSetting.maxIndex()

            // 设置当前进度
            val progress = marginSetting.indexOf(margin)
            binding.marginSeekBar.progress = progress

            // 更新显示的数值
            binding.marginText.text = marginSetting.formatValue(progress)

        } catch (_: Exception) {
            // 如果边距不支持设置，使用默认值
            Logger.i(TAG, "updateMarginUI: 边距不支持设置，使用默认值")
            // The fallback shows the cached margin with one decimal in the default locale.
            binding.marginText.text = String.format("%.1f", margin)
        }
    }

    /**
     * 刷新所有间距设置UI
     */
    private fun refreshAllSpacingUI() {
        // 刷新行间距
        val lineSpacingBase = ColorPalette.lineSpacingBase()
        // Line spacing is read back from ColorPalette's index by reversing updateLineSpacing: base
        // 12 gives 12 × 1.25 = 15, rounded, then divided by 10 to give 1.5. Word spacing is not
        // refreshed here, so its slider keeps its layout position.
        lineSpacing = (lineSpacingBase * 1.25).roundToInt() / 10.0
        val lineSpacingValue = lineSpacing
        // Max is set before progress, so a SeekBar that clamps progress to its max does not cut
        // the new position short.
        binding.lineSpacingSeekBar.max = lineSpacingSetting.maxIndex()
        val lineSpacingProgress = lineSpacingSetting.indexOf(lineSpacingValue)
        binding.lineSpacingSeekBar.progress = lineSpacingProgress
        binding.lineSpacingText.text = lineSpacingSetting.formatValue(lineSpacingProgress)

        // 刷新段间距
        val paragraphSpacingBase = ColorPalette.paragraphSpacingBase()
        // The paragraph base is in tenths, so 10 gives 1.0, matching the index that
        // updateParagraphSpacing sends.
        paragraphSpacing = paragraphSpacingBase / 10.0
        val paragraphSpacingValue = paragraphSpacing
        binding.paragraphSpacingSeekBar.max = paragraphSpacingSetting.maxIndex()
        val paragraphSpacingProgress = paragraphSpacingSetting.indexOf(paragraphSpacingValue)
        binding.paragraphSpacingSeekBar.progress = paragraphSpacingProgress
        binding.paragraphSpacingText.text = paragraphSpacingSetting.formatValue(paragraphSpacingProgress)

        // 刷新字符间距
        val characterSpacingBase = ColorPalette.characterSpacingBase()
        // The character base is used as the value directly, matching the value that the callback
        // receives as Float.
        characterSpacing = characterSpacingBase
        val characterSpacingValue = characterSpacing
        binding.characterSpacingSeekBar.max = characterSpacingSetting.maxIndex()
        val characterSpacingProgress = characterSpacingSetting.indexOf(characterSpacingValue)
        binding.characterSpacingSeekBar.progress = characterSpacingProgress
        binding.characterSpacingText.text = characterSpacingSetting.formatValue(characterSpacingProgress)

        // 刷新页边距
        val marginBase = ColorPalette.marginBase()
        // The margin base is in sixteenths, so 16 gives 1.0, reversing updateMargin.
        margin = marginBase / 16.0
        val marginValue = margin
        binding.marginSeekBar.max = marginSetting.maxIndex()
        val marginProgress = marginSetting.indexOf(marginValue)
        binding.marginSeekBar.progress = marginProgress
        binding.marginText.text = marginSetting.formatValue(marginProgress)
    }

    private fun updateParagraphSpacing(paragraphSpacing: Double) {
        Logger.i(TAG, "updateParagraphSpacing: 设置段间距 = $paragraphSpacing")
        this.paragraphSpacing = paragraphSpacing

        // In fixed layout only the index callback fires. The value times 10 is truncated, so 1.2
        // gives 12.
        if (isFixedLayout()) {
            val paragraphSpacingPref = (paragraphSpacing * 10.0).toInt()
            val index = paragraphSpacingPref.coerceAtLeast(0)
            paragraphSpacingIndexCallback?.invoke(index)
            return
        }
        // 检查编辑器是否支持段间距设置
        when (val editor = userPreferencesViewModel?.editor?.value) {
            is SpacingEditor<*, *> -> {
                try {
                    // 尝试设置段间距
                    editor.paragraphSpacingPref.set(paragraphSpacing)
                    userPreferencesViewModel?.commit()
                    Logger.i(TAG, "updateParagraphSpacing: 段间距设置完成")
                } catch (_: Exception) {
                    Logger.i(TAG, "updateParagraphSpacing: 当前编辑器不支持段间距设置")
                }
            }

            else -> {
                Logger.i(TAG, "updateParagraphSpacing: 当前编辑器不支持段间距设置")
            }
        }
    }

    /**
     * 从用户首选项更新段间距UI
     */
    private fun updateParagraphSpacingUI(editor: SpacingEditor<*, *>) {
        // Any failure below leaves the slider in place and only rewrites the label.
        try {
            val editorParagraphSpacing = editor.paragraphSpacingPref.value
            paragraphSpacing = (editorParagraphSpacing as Double?) ?: paragraphSpacing

            // 设置SeekBar的最大值
            binding.paragraphSpacingSeekBar.max = paragraphSpacingSetting.maxIndex()

            // 设置当前进度
            val progress = paragraphSpacingSetting.indexOf(paragraphSpacing)
            binding.paragraphSpacingSeekBar.progress = progress

            // 更新显示的数值
            binding.paragraphSpacingText.text = paragraphSpacingSetting.formatValue(progress)

        } catch (_: Exception) {
            // 如果段间距不支持设置，使用默认值
            Logger.i(
                TAG, "updateParagraphSpacingUI: 段间距不支持设置，使用默认值"
            )
            // The fallback shows the cached paragraph value with one decimal in the default
            // locale.
            binding.paragraphSpacingText.text = String.format("%.1f", paragraphSpacing)
        }
    }

    /**
     * 根据文档语言更新UI显示
     * 中文、日文、韩文文档不显示字符间距和词间距
     */
    private fun updateUIByLanguage() {
        // A publication without a language gives a null locale, which counts as not CJK and shows
        // the options.
        val locale = readerViewModel.publicationOrEmpty.publication.metadata.language?.resolveLanguage()
        // contains matches substrings, so any resolved string that includes one of the three codes
        // counts as CJK.
        val isCJK = locale != null && (locale.contains(LanguageCodes.CHINESE.code()) ||
                locale.contains(LanguageCodes.JAPANESE.code()) ||
                locale.contains(LanguageCodes.KOREAN.code()))

        // The CJK branch hides only the character/word layout and leaves spacingOptionsLayout at
        // whatever visibility it already has.
        if (isCJK) {
            // 中文、日文、韩文文档：隐藏字符间距和词间距
            binding.characterWordSpacingLayout.visibility = View.GONE
            Logger.i(TAG, "updateUIByLanguage: 中文文档，隐藏字符间距和词间距")
        } else {
            // 非中文文档：显示字符间距和词间距
            binding.spacingOptionsLayout.visibility = View.VISIBLE
            binding.characterWordSpacingLayout.visibility = View.VISIBLE
            Logger.i(TAG, "updateUIByLanguage: 非中文文档，显示字符间距和词间距")
        }
    }

    /**
     * 从用户首选项更新所有间距设置UI
     */
    private fun updateUIFromPreferences(editor: Any?) {
        // Each per-slider refresh sets max, progress and label. Order matters because an exception
        // from the line-spacing refresh skips the four after it.
        Logger.i(TAG, "updateUIFromPreferences: 更新间距设置UI")

        // 检查编辑器是否支持间距设置
        when (editor) {
            is SpacingEditor<*, *> -> {
                // 更新行间距UI
                updateLineSpacingUI(editor)

                // 更新段间距UI
                updateParagraphSpacingUI(editor)

                // 更新字符间距UI
                updateCharacterSpacingUI(editor)

                // 更新词间距UI
                updateWordSpacingUI(editor)

                // 更新页边距UI
                updateMarginUI(editor)
            }

            else -> {
                Logger.i(TAG, "updateUIFromPreferences: 当前编辑器不支持间距设置")
            }
        }
    }

    /**
     * There is no fixed-layout branch here, so in fixed layout the word value still goes to the
     * editor path, and no callback exists for it.
     */
    private fun updateWordSpacing(wordSpacing: Double) {
        Logger.i(TAG, "updateWordSpacing: 设置词间距 = $wordSpacing")
        this.wordSpacing = wordSpacing

        // 检查编辑器是否支持词间距设置
        when (val editor = userPreferencesViewModel?.editor?.value) {
            is SpacingEditor<*, *> -> {
                // As with the other sliders, a failing set or commit is only logged, and the
                // cached value stays changed.
                try {
                    // 尝试设置词间距
                    editor.wordSpacingPref.set(wordSpacing)
                    userPreferencesViewModel?.commit()

                    Logger.i(TAG, "updateWordSpacing: 词间距设置完成")
                } catch (_: Exception) {
                    Logger.i(TAG, "updateWordSpacing: 当前编辑器不支持词间距设置")
                }
            }

            else -> {
                Logger.i(TAG, "updateWordSpacing: 当前编辑器不支持词间距设置")
            }
        }
    }

    /**
     * 从用户首选项更新词间距UI
     */
    private fun updateWordSpacingUI(editor: SpacingEditor<*, *>) {
        // Any failure below leaves the slider in place and only rewrites the label.
        try {
            val editorWordSpacing = editor.wordSpacingPref.value
            wordSpacing = (editorWordSpacing as Double?) ?: wordSpacing

            // 设置SeekBar的最大值
            binding.wordSpacingSeekBar.max = wordSpacingSetting.maxIndex()

            // 设置当前进度
            val progress = wordSpacingSetting.indexOf(wordSpacing)
            binding.wordSpacingSeekBar.progress = progress

            // 更新显示的数值
            binding.wordSpacingText.text = wordSpacingSetting.formatValue(progress)

        } catch (_: Exception) {
            // 如果词间距不支持设置，使用默认值
            Logger.i(TAG, "updateWordSpacingUI: 词间距不支持设置，使用默认值")
            // One decimal here, so 0.2 shows 0.2 rather than the 20% the setting would format.
            binding.wordSpacingText.text = String.format("%.1f", wordSpacing)
        }
    }

    /**
     * 检查当前发布物是否为固定布局
     */
    private fun isFixedLayout(): Boolean {
        // Fixed layout is decided only by the publication's runtime type. Each update call checks
        // this again rather than caching it.
        return (readerViewModel.publicationOrEmpty is NativeInitData)
    }

    private fun resetCharacterSpacing() {
        // If the setting is unassigned or throws, the reset falls back to slider 0, label 0% and
        // value 0.0.
        try {
            val defaultCharacterSpacingValue = 0.0
            val defaultIndex = characterSpacingSetting.indexOf(defaultCharacterSpacingValue)
            binding.characterSpacingSeekBar.progress = defaultIndex
            binding.characterSpacingText.text = characterSpacingSetting.formatValue(defaultIndex)
            updateCharacterSpacing(defaultCharacterSpacingValue)
        } catch (e: Exception) {
            // 降级处理
            binding.characterSpacingSeekBar.progress = 0
            binding.characterSpacingText.text = String.format("%d%%", 0)
            updateCharacterSpacing(0.0)
        }
    }

    private fun resetLineSpacing() {
        val defaultLineSpacing = 1.5
        try {
            val defaultIndex = lineSpacingSetting.indexOf(defaultLineSpacing)
            // Setting progress here triggers no save, because fromUser is false; the update call
            // below does the saving. If the setting is unassigned, the slider and label stay as
            // they are.
            binding.lineSpacingSeekBar.progress = defaultIndex
            binding.lineSpacingText.text = lineSpacingSetting.formatValue(defaultIndex)
        } catch (_: Exception) {
            Logger.w(TAG, "resetLineSpacing: 行间距不支持设置")
        }
        // Called outside the try, so the default 1.5 is saved or sent even when the slider could
        // not be moved.
        updateLineSpacing(defaultLineSpacing)
    }

    /**
     * The normal reset target is 1.0. A failure takes the fallback below instead.
     */
    private fun resetMargin() {
        try {
            val defaultPageMargins = 1.0
            val defaultIndex = marginSetting.indexOf(defaultPageMargins)
            binding.marginSeekBar.progress = defaultIndex
            binding.marginText.text = marginSetting.formatValue(defaultIndex)
            updateMargin(defaultPageMargins)
        } catch (e: Exception) {
            // 降级处理
            binding.marginSeekBar.progress = 0
            // The fallback resets the margin to 0.0, not to the 1.0 used in the try block.
            binding.marginText.text = "0.0"
            updateMargin(0.0)
        }
    }

    private fun resetParagraphSpacing() {
        try {
            val defaultParagraphSpacing = 1.0
            val defaultIndex = paragraphSpacingSetting.indexOf(defaultParagraphSpacing)
            binding.paragraphSpacingSeekBar.progress = defaultIndex
            binding.paragraphSpacingText.text = paragraphSpacingSetting.formatValue(defaultIndex)
            updateParagraphSpacing(defaultParagraphSpacing)
        } catch (e: Exception) {
            // 降级处理
            binding.paragraphSpacingSeekBar.progress = 10  // 1.0 * 10 = 10
            // The fallback keeps the 1.0 default both for the label and for the saved value.
            binding.paragraphSpacingText.text = String.format("%.1f", 1.0)
            updateParagraphSpacing(1.0)
        }
    }

    /**
     * 初始化UI组件和事件监听器
     */
    private fun setupViews() {
        // The back and reset listeners are attached first. setupSpacingOptions then builds the
        // settings and the slider listeners.
        setupBackButton()
        setupResetButton()
        setupSpacingOptions()
    }

    /**
     * 设置返回按钮
     */
    private fun setupBackButton() {
        // Does nothing if no backCallback has been set.
        binding.backButton.setOnClickListener {
            Logger.i(TAG, "setupBackButton: 返回按钮被点击")
            backCallback?.invoke()
        }
    }

    /**
     * Each setter takes effect from the next update call. A null callback makes the matching
     * fixed-layout update do nothing beyond caching and logging.
     */
    fun setCharacterSpacingCallback(callback: ((Float) -> Unit)?) {
        characterSpacingCallback = callback
    }

    fun setLineSpacingIndexCallback(callback: ((Int) -> Unit)?) {
        lineSpacingIndexCallback = callback
    }

    fun setMarginCallback(callback: ((Int) -> Unit)?) {
        marginCallback = callback
    }

    fun setParagraphSpacingIndexCallback(callback: ((Int) -> Unit)?) {
        paragraphSpacingIndexCallback = callback
    }

    /**
     * The reset button calls this callback after the five defaults are applied.
     */
    fun setResetCallback(callback: (() -> Unit)?) {
        resetCallback = callback
    }

    /**
     * 创建视图
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root itself.
        binding = FragmentSpacingSettingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStop() {
        super.onStop()
        // Reports the five label texts as they are at stop, fallback formatting included, rather
        // than the cached numeric fields.
        Reader.emitAnalytics(
            AnalyticsEvent(
                "Reader_Result_SpacingSettings", mapOf(
                    "terminal" to "Android",
                    "Line_spacing" to binding.lineSpacingText.text.toString(),
                    "Paragraph_spacing" to binding.paragraphSpacingText.text.toString(),
                    "Character_spacing" to binding.characterSpacingText.text.toString(),
                    "Word_spacing" to binding.wordSpacingText.text.toString(),
                    "Margins" to binding.marginText.text.toString()
                )
            )
        )
    }

    /**
     * 视图创建完成后的初始化
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.i(TAG, "onViewCreated: 开始初始化间距设置视图")
        // setupViews assigns the settings. The observer's refresh, which reads them, runs later at
        // resume.
        setupViews()
        setupObserver()
        // Visibility is set once per view creation, from the publication's language at that
        // moment.
        updateUIByLanguage()
        Logger.i(TAG, "onViewCreated: 间距设置视图初始化完成")
    }

    /**
     * 切换日夜模式时更新UI
     */
    override fun onNightModeChanged(isNight: Boolean) {
        Logger.i(TAG, "onDayNightModeChange: 日夜模式切换，isNight = $isNight")
        // Guards against calls while the fragment is detached or its view is missing. Reading
        // resources or binding in that state would fail.
        if (!isAdded || view == null || context == null) return
        // Drawables and colors are fetched again from the current resources, so the variants for
        // the present configuration replace the old ones.
        binding.contentLayout.background = ResourcesCompat.getDrawable(resources, R.drawable.bg_reader_dialog, null)
        val color1 = ResourcesCompat.getColor(resources,R.color.reader_color_text_1, null)
        binding.backIcon.setImageDrawable(ResourcesCompat.getDrawable(resources,R.drawable.reader_drawable_back, null))
        binding.titleText.setTextColor(color1)

        binding.resetButton.setImageDrawable(ResourcesCompat.getDrawable(resources,R.drawable.ic_reset_spacing, null))
        val color2 = ResourcesCompat.getColor(resources,R.color.reader_color_text_2, null)

        binding.lineSpacingLabel.setTextColor(color2)
        binding.paragraphSpacingLabel.setTextColor(color2)
        binding.characterSpacingLabel.setTextColor(color2)
        binding.wordSpacingLabel.setTextColor(color2)
        binding.marginLabel.setTextColor(color2)

        binding.lineSpacingText.setTextColor(color1)
        binding.paragraphSpacingText.setTextColor(color1)
        binding.characterSpacingText.setTextColor(color1)
        binding.wordSpacingText.setTextColor(color1)
        binding.marginText.setTextColor(color1)

        Logger.i(TAG, "onDayNightModeChange: 间距设置资源设置完成")

    }
}
