/*
 * Resolves whether the reader page should look dark whenever user preferences change, and reports
 * the result to a caller-supplied listener as a day or night colour mode. Once the dialog is
 * created, setupObserver collects the preferences flow while the dialog is at least STARTED. Each
 * emission reads the stored appearance for the app's current night setting, decides darkness from
 * any custom background colour, records it in nightMode and notifies the listener. On stop, the
 * last resolved nightMode is sent as an analytics event.
 */
package com.solviria.app.reader.widget

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import analytics.AnalyticsEvent
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.CustomBackgroundState
import com.solviria.app.reader.page.ReaderViewModel
import theme.ColorMode
import theme.ThemeUtils
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.utils.BackgroundFileUtils
import com.solviria.app.resource.R
import databinding.DialogSettingBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger

class SettingDialogText : BaseBindingDialog<DialogSettingBinding>() {

    /**
     * This is null when the reader view model has no preferences view model, and in that case the
     * observer collects nothing.
     */
    private val userPreferences: UserPreferencesViewModel<*, *>? by lazy { readerViewModel.userPreferencesViewModel }

    private fun applyAppearanceForSystemMode(preferenceNightMode: Boolean) {
        lifecycleScope.launch {
            val target = ReaderPreference.getAppearance(preferenceNightMode)
            val customBgColor = target.customBackgroundColor
            // A custom background colour overrides the colour mode. For example, a dark custom
            // colour makes the page count as night even when the appearance's colour mode is day.
            val resolvedDark = customBgColor?.let { BackgroundFileUtils.isDarkColor(it) } ?: target.colorMode.isNight
            // The value is stored before the listener runs, so the analytics event sent on stop
            // reports the latest resolution.
            setNightMode(resolvedDark)
            Logger.i(LOG_TAG, "applyAppearanceForSystemMode: preferenceNight=$preferenceNightMode appearanceNight=$resolvedDark")
            onNightModeChanged(resolvedDark)
        }
    }

    private suspend fun customBackgroundImageStateForColor(nextState: CustomBackgroundState): CustomBackgroundState {
        val appContext = requireContext().applicationContext
        return withContext(Dispatchers.IO) {
            BackgroundFileUtils.resolveImageState(appContext, nextState)
        }
    }

    private fun setupObserver() {
        lifecycleScope.launch {
            // Collection is cancelled when the dialog drops below STARTED and restarts on return,
            // which re-resolves the appearance.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                userPreferences?.preferencesState()?.collect { state ->
                    updateUiFromPreferencesStatic(state)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // The event is launched on the host activity's scope; if the dialog is already detached,
        // no event is recorded.
        activity?.let { host ->
            host.lifecycleScope.launch {
                recordAnalyticsOnStop()
            }
        }
    }

    override fun getLayoutResId(): Int {
        return com.readify.app.cn.R.layout.dialog_setting
    }


    override fun setupWindow() {
        dialog?.window?.run {
            setBackgroundDrawableResource(android.R.color.black)
            setWindowAnimations(com.solviria.app.core.R.style.ReaderSettingDialogAnim)
        }
    }

    private val readerViewModel: ReaderViewModel by activityViewModels()

    private var onColorModeSelected: ((ColorMode) -> Unit)? = null

    /**
     * This stays false until the first preferences emission resolves it, so stopping before then
     * reports day mode.
     */
    private var nightMode = false

    /** [listener] gets the page colours (day or night) that the dialog resolves from the appearance. */
    fun setOnColorModeSelected(listener: (ColorMode) -> Unit) {
        onColorModeSelected = listener
    }

    private fun setNightMode(isNight: Boolean) {
        nightMode = isNight
    }

    private fun onNightModeChanged(isNight: Boolean) {
        // Night maps to BlackMode and day to WhiteMode; nothing happens when no listener is set.
        onColorModeSelected?.invoke(if (isNight) ColorMode.BlackMode else ColorMode.WhiteMode)
    }

    /** Each preferences change re-resolves the appearance for the app's current night setting. */
    private fun updateUiFromPreferencesStatic(state: Any?) {
        Logger.d(LOG_TAG, "updateUiFromPreferencesStatic: $state")
        // The emitted state is only logged; the appearance is chosen from the app's current night
        // setting.
        applyAppearanceForSystemMode(ThemeUtils.isNightMode(requireContext()))
    }

    private fun recordAnalyticsOnStop() {
        Reader.emitAnalytics(
            AnalyticsEvent(eventName = "Reader_Result_ApplyStyleSettings", eventParams = mapOf("night_mode" to nightMode))
        )
    }

    override fun onDialogCreated() {
        setupObserver()
    }

    companion object {
        private const val LOG_TAG = "SettingDialogText"

        fun newInstance(): SettingDialogText = SettingDialogText()
    }
}
