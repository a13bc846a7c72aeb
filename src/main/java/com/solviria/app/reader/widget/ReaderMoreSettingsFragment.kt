/*
 * Shows the reader's "more settings" panel and keeps its switches in step with stored reading
 * preferences. Each switch change goes one of two ways: when the publication is NativeInitData, it
 * goes to callbacks set by the host; otherwise, it updates an EpubPreferencesEditor that is then
 * committed. On start, switch state is read from ReaderPreference and ColorPalette, and in the
 * non-native case it is also collected from the editor flow. The shared updatingUi flag stops
 * listeners from reacting to changes made by code. Tap page turn and one-hand mode are linked so
 * that one-hand mode is never left on while tap page turn is off.
 */
package com.solviria.app.reader.widget

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.reader.databinding.MoreSettingsBinding
import com.solviria.app.core.extensions.setOnSafeClick as setOnThrottledClick
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.UserPreferencesViewModel
import palette.ColorPalette
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.r2.navigator.preferences.TextAlign
import reader.session.NativeInitData
import org.readium.r2.navigator.epub.EpubPreferencesEditor

/**
 * The host assigns the callback properties, and the Boolean callbacks are only invoked on the
 * native path. A callback left null means that action is dropped.
 */
class ReaderMoreSettingsFragment : Fragment(), NightModeListener {

    companion object {
        fun create(): ReaderMoreSettingsFragment {
            return ReaderMoreSettingsFragment()
        }
    }

    /**
     * Assigned in onCreateView, so any helper that touches it before then throws.
     */
    private lateinit var binding: MoreSettingsBinding
    var backClickListener: (() -> Unit)? = null
    var readingDisplayClickListener: (() -> Unit)? = null
    var lockScreenTimeClickListener: (() -> Unit)? = null
    var textAlignListener: ((Boolean) -> Unit)? = null
    var firstLineIndentListener: ((Boolean) -> Unit)? = null
    var tapPageTurnListener: ((Boolean) -> Unit)? = null
    var oneHandModeListener: ((Boolean) -> Unit)? = null
    private val viewModel: ReaderViewModel by activityViewModels()
    /**
     * Lazy, so the view model's value is read once and cached. If that value is null, every editor
     * path below only logs or does nothing.
     */
    private val userPreferencesViewModel: UserPreferencesViewModel<*, *>? by lazy {
        viewModel.userPreferencesViewModel
    }
    /**
     * Holds the pending commit so that a quick second change cancels the first commit before
     * starting its own.
     */
    private var commitJob: Job? = null

    // Set while switches are changed from code so their listeners ignore the change.
    private var updatingUi: Boolean = false

    /**
     * The early return keeps an unchanged switch from firing its listener. A real change still
     * fires it, so callers set updatingUi beforehand. jumpDrawablesToCurrentState skips the thumb
     * animation.
     */
    private fun setSwitchCheckedQuietly(switch: CompoundButton, checked: Boolean) {
        if (switch.isChecked == checked) return
        switch.isChecked = checked
        switch.jumpDrawablesToCurrentState()
    }

    /**
     * Gives each switch its own mutate() copy of the thumb and track. This way, state changes on
     * one switch cannot alter the drawable shared by the others.
     */
    private fun applySwitchDrawables(resources: Resources) {
        val switches = listOf(
            binding.switchAlignBothEnds,
            binding.switchFirstLineIndent,
            binding.switchTapPageTurn,
            binding.switchOneHandMode,
            binding.switchVolumeKeyPageTurn,
        )

        switches.forEach { switch ->
            switch.thumbDrawable = ResourcesCompat.getDrawable(
                resources,
                R.drawable.custom_switch_thumb,
                null
            )?.mutate()
            switch.trackDrawable = ResourcesCompat.getDrawable(
                resources,
                R.drawable.custom_switch_track,
                null
            )?.mutate()
            // Makes the freshly set drawables show the switch's current checked state straight
            // away.
            switch.refreshDrawableState()
        }
    }

    /**
     * Restores the earlier flag value instead of clearing it, so a call made while updatingUi is
     * already true does not end that suppression early.
     */
    private fun syncAlignBothEndsSwitch(alignBothEnds: Boolean) {
        val previous = updatingUi
        updatingUi = true
        setSwitchCheckedQuietly(binding.switchAlignBothEnds, alignBothEnds)
        updatingUi = previous
    }

    /**
     * One-hand mode needs tap page turn to be on. Example: tap is off and the user enables
     * one-hand mode. The tap switch is set quietly, which stops its listener from re-entering
     * updateTapPageTurnPreference. Then tapPageTurnListener(true) runs, then
     * oneHandModeListener(true).
     */
    private fun updateOneHandModePreference(enabled: Boolean) {
        Logger.log(logTag, "updateOneHandModePreference: 设置单手模式 = $enabled")
        if (isNativeEditorActive()) {
            if (enabled) {
                if (!binding.switchTapPageTurn.isChecked) {
                    syncTapPageTurnSwitch(true)
                    tapPageTurnListener?.invoke(true)
                }
            }
            oneHandModeListener?.invoke(enabled)
            return
        }
        val editor = userPreferencesViewModel?.editor?.value
        if (editor is EpubPreferencesEditor) {
            // The check is "== false", so a null tap value is left unset here. setupObserver
            // treats a null tap value as on.
            if (enabled && editor.tapPageTurn.value == false) {
                editor.tapPageTurn.set(true)
                syncTapPageTurnSwitch(true)
            }
            editor.oneHandMode.set(enabled)
            executeCommit()
        } else {
            Logger.log(logTag, "updateOneHandModePreference: 当前编辑器不支持单手模式设置")
        }
    }

    private fun syncOneHandModeSwitch(enabled: Boolean) {
        val previous = updatingUi
        updatingUi = true
        setSwitchCheckedQuietly(binding.switchOneHandMode, enabled)
        updatingUi = previous
    }

    /**
     * This is the reverse of the link above. Turning tap page turn off also forces one-hand mode
     * off, in both the host and the editor.
     */
    private fun updateTapPageTurnPreference(enabled: Boolean) {
        Logger.log(logTag, "updateTapPageTurnPreference: 设置点击翻页 = $enabled")
        if (isNativeEditorActive()) {
            tapPageTurnListener?.invoke(enabled)
            if (!enabled) {
                syncOneHandModeSwitch(false)
                oneHandModeListener?.invoke(false)
            }
            return
        }
        val editor = userPreferencesViewModel?.editor?.value
        if (editor is EpubPreferencesEditor) {
            editor.tapPageTurn.set(enabled)
            if (!enabled) {
                editor.oneHandMode.set(false)
                syncOneHandModeSwitch(false)
            }
            executeCommit()
        } else {
            Logger.log(logTag, "updateTapPageTurnPreference: 当前编辑器不支持点击翻页设置")
        }
    }

    private fun syncTapPageTurnSwitch(enabled: Boolean) {
        val previous = updatingUi
        updatingUi = true
        setSwitchCheckedQuietly(binding.switchTapPageTurn, enabled)
        updatingUi = previous
    }

    private fun updateTextAlignmentPreference(alignBothEnds: Boolean) {
        Logger.log(logTag, "updateTextAlignmentPreference: 设置两端对齐 = $alignBothEnds")

        if (isNativeEditorActive()) {
            textAlignListener?.invoke(alignBothEnds)
            return
        }

        val editor = userPreferencesViewModel?.editor?.value
        if (editor is EpubPreferencesEditor) {
            // Only JUSTIFY and START are produced. Any other alignment already in the editor is
            // replaced once this switch is toggled.
            editor.textAlign.set(
                if (alignBothEnds) TextAlign.JUSTIFY else TextAlign.START
            )
            executeCommit()
        } else {
            Logger.log(logTag, "updateTextAlignmentPreference: 当前编辑器不支持文本对齐设置")
        }
    }

    /**
     * Runs in the fragment's lifecycleScope, not the view's, so a commit can still finish after
     * the view is gone until the fragment itself is destroyed.
     */
    private fun executeCommit() {
        commitJob?.cancel()
        commitJob = lifecycleScope.launch {
            userPreferencesViewModel?.commit()
            Logger.log(logTag, "executeCommit: 更多设置提交完成")
        }
    }

    private fun setupClickListeners() {
        binding.run {
            llBack.setOnThrottledClick { backClickListener?.invoke() }
            llReadingDisplay.setOnThrottledClick { readingDisplayClickListener?.invoke() }
            llLockScreenTime.setOnThrottledClick { lockScreenTimeClickListener?.invoke() }

            // Listeners are registered before values are loaded. Loading sets updatingUi, so the
            // loaded values are not written back.
            setupSwitchListeners()
            loadLocalSwitchPreferences()
        }
    }

    /**
     * Checked again on every call, so each change is routed by the publication type current at
     * that moment.
     */
    private fun isNativeEditorActive(): Boolean {
        return viewModel.getPublicationOrEmpty() is NativeInitData
    }

    /**
     * Align, tap and one-hand values come from local storage only on the native path. On the EPUB
     * path they come from the editor flow in setupObserver. At the end the flag is set to false
     * rather than restored.
     */
    private fun loadLocalSwitchPreferences() {
        lifecycleScope.launch {
            updatingUi = true

            val indentEnabled = ReaderPreference.getFirstLineIndentEnabled()
            setSwitchCheckedQuietly(binding.switchFirstLineIndent, indentEnabled)

            val volumeKeyEnabled = ReaderPreference.getVolumeKeyPageTurnEnabled()
            setSwitchCheckedQuietly(binding.switchVolumeKeyPageTurn, volumeKeyEnabled)

            if (isNativeEditorActive()) {
                setSwitchCheckedQuietly(
                    binding.switchAlignBothEnds,
                    ColorPalette.isAlignBothEnds()
                )
                setSwitchCheckedQuietly(
                    binding.switchTapPageTurn,
                    ReaderPreference.getNativeClickToPage()
                )
                setSwitchCheckedQuietly(
                    binding.switchOneHandMode,
                    ReaderPreference.getNativeOneHandedMode()
                )
            }

            val lockScreenTimeMinutes = ReaderPreference.getLockScreenTimeoutMinutes()
            // A value of -1 or 0 shows a fixed label, and any other value shows a minute count.
            binding.tvLabelFive.text = formatLockScreenTime(lockScreenTimeMinutes)
            updatingUi = false
        }
    }

    // Resources resolved for the requested day/night mode regardless of the current one.
    private fun createModeResources(isNight: Boolean): Resources {
        // The fragment's configuration is copied, only its night bits are changed, and a new
        // context is built from the copy. Example: a uiMode holding UI_MODE_NIGHT_YES with isNight
        // false has those bits cleared by the mask and UI_MODE_NIGHT_NO added. Every other uiMode
        // bit is kept.
        val context = requireContext()
        val targetMode =
            if (isNight) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO

        val currentConfiguration = Configuration(resources.configuration)
        currentConfiguration.uiMode =
            (currentConfiguration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or targetMode
        return context.createConfigurationContext(currentConfiguration).resources
    }

    private fun applyModeIcons(resources: Resources) {
        // A single drawable instance is shared by both image views.
        val arrowDrawable = ResourcesCompat.getDrawable(
            resources,
            R.drawable.ic_arrow_right,
            null
        )
        binding.run {
            ivMore.setImageDrawable(arrowDrawable)
            ivSearch.setImageDrawable(arrowDrawable)
        }
    }

    /**
     * On the native path, only the align switch is synced here, and only once. On the EPUB path,
     * the editor flow is collected while the view is at least resumed. Collection restarts on each
     * resume and stops when the view leaves that state.
     */
    private fun setupObserver() {
        if (isNativeEditorActive()) {
            syncAlignBothEndsSwitch(ColorPalette.isAlignBothEnds())
            return
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // If there is no preferences view model, nothing is collected for this pass.
                val editorFlow = userPreferencesViewModel?.editor ?: return@repeatOnLifecycle
                editorFlow.collect { editor ->
                    if (editor is EpubPreferencesEditor) {
                        val isAlignBothEnds = editor.textAlign.value == TextAlign.JUSTIFY
                        syncAlignBothEndsSwitch(isAlignBothEnds)
                        // A null tap value shows as on and a null one-hand value shows as off.
                        // This matches the link that keeps one-hand mode off whenever tap page
                        // turn is off.
                        val tapPageTurn = editor.tapPageTurn.value ?: true
                        syncTapPageTurnSwitch(tapPageTurn)

                        val oneHandMode = editor.oneHandMode.value ?: false
                        syncOneHandModeSwitch(oneHandMode)
                    }
                }
            }
        }
    }

    private fun setupSwitchListeners() {
        binding.run {
            switchAlignBothEnds.setOnCheckedChangeListener { _, isChecked ->
                if (!updatingUi) updateTextAlignmentPreference(isChecked)
            }

            // First-line indent is always saved to ReaderPreference. The host is told only on the
            // native path, because the EPUB editor has no such field here.
            bindPreference(switchFirstLineIndent) {
                ReaderPreference.saveFirstLineIndentEnabled(it)
                if (isNativeEditorActive()) {
                    firstLineIndentListener?.invoke(it)
                }
            }

            switchTapPageTurn.setOnCheckedChangeListener { _, isChecked ->
                if (!updatingUi) updateTapPageTurnPreference(isChecked)
            }

            switchOneHandMode.setOnCheckedChangeListener { _, isChecked ->
                if (!updatingUi) updateOneHandModePreference(isChecked)
            }

            bindPreference(switchVolumeKeyPageTurn) { ReaderPreference.saveVolumeKeyPageTurnEnabled(it) }
        }
    }

    /**
     * updatingUi is checked when the change happens, and the save then runs in a coroutine, so
     * saveable values reach storage after the switch has already moved.
     */
    private fun bindPreference(
        widget: CompoundButton,
        savePreference: suspend (Boolean) -> Unit
    ) {
        widget.setOnCheckedChangeListener { _, isChecked ->
            if (!updatingUi) {
                lifecycleScope.launch {
                    savePreference(isChecked)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = MoreSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
        setupObserver()
    }

    /**
     * The host may call this while the fragment has no view or context. Without this guard,
     * createModeResources and binding access would throw.
     */
    override fun onNightModeChanged(isNight: Boolean) {
        if (!isAdded || view == null || context == null) {
            return
        }
        val modeResources = createModeResources(isNight)
        applySwitchDrawables(modeResources)
        applyModeIcons(modeResources)
    }
    private val logTag = "ReaderMoreSettingsFragment"
}

/**
 * Example: 5 gives the minutes string formatted with 5. A value of -1 gives the follow-system
 * label, and 0 gives the always-on label.
 */
internal fun Fragment.formatLockScreenTime(minutes: Int): String {
    return when (minutes) {
        -1 -> getString(com.solviria.app.resource.R.string.str_reader_lock_screen_follow_system)
        0 -> getString(com.solviria.app.resource.R.string.str_reader_lock_screen_always_on)
        else -> getString(com.solviria.app.resource.R.string.str_reader_lock_screen_minutes, minutes)
    }
}
