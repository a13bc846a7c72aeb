package com.solviria.app.reader.tts

import android.speech.tts.TextToSpeech
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.usecase.MultiRoleVoicePanelUseCase
import com.solviria.app.reader.widget.voice.VoiceSelectionListener
import com.solviria.app.resource.R
import event.ViewEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import logging.Logger
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.c0_2
import org.readium.navigator.media.tts.android.f0_2
import org.readium.navigator.media.tts.j_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import panel.MultiRolePanelState
import panel.TtsSelection
import playstate.TtsPlayStates
import java.util.Locale

class TtsViewModel(
    private val mediaService: MediaServiceFacade,
    private val timerManager: TimerManager,
    private val bookId: String?,
    private val publication: Publication,
    private val preferencesManager: PreferencesEditor<AndroidTtsPreferences>,
    private val navigatorFactory: TtsNavigatorFactory<f0_2, AndroidTtsPreferences, c0_2, AndroidTtsEngine.a_2, AndroidTtsEngine.Voice>,
    private val bookFilePath: String?
) : j_2.b_2, VoiceSelectionListener {

    sealed class TtsEvent {
        class LanguageEvent(val language: Language) : TtsEvent()

        class ErrorEvent(val error: TtsError) : TtsEvent()
    }

    data class MultiRoleEnableContext(
        val language: String,
        val position: String
    )

    companion object {
        private const val TAG = "TtsViewModel"
    }

    private var autoPlayEnabled = false

    private lateinit var textToSpeech: TextToSpeech

    private val scope: CoroutineScope

    private val publicationKey: String

    private val multiRoleSupported: Boolean

    private lateinit var _ttsPlayStateChange: MutableStateFlow<TtsPlayStates>

    private val chunkPlaybackStateFlow: StateFlow<TtsPlayStates>

    private val _events: MutableStateFlow<ViewEvent>

    private val _avatarAnimationSpeedFlow: MutableStateFlow<Float>

    private val avatarAnimationSpeedFlow: StateFlow<Float>

    private val _currentEnginePackage: MutableStateFlow<String>

    private var cleanupJob: Job? = null

    private var activePlaybackJob: Job? = null

    /**
     * Paused is not playing here. Callers that treat paused as active must also check isPaused().
     */
    fun isPlaying(): Boolean =
        chunkPlaybackStateFlow.value == TtsPlayStates.Playing

    private fun collectLocales(voiceListByLanguage: List<VoiceItem>): List<Locale> {
        // Only BaseVoiceItem carries a locale. Other voice items add nothing to the list.
        return voiceListByLanguage.mapNotNull { (it as? VoiceItem.BaseVoiceItem)?.locale }
    }

    private fun isLanguageSupported(targetLocale: Locale?, supportedLocales: List<Locale>): Boolean {
        // A blank or "und" (undetermined) language counts as unsupported. Matching uses only the
        // language code, so a zh-TW request matches a zh-CN voice.
        val requestedLanguage = targetLocale?.language
            ?.takeIf { it.isNotBlank() && !it.equals("und", ignoreCase = true) }
            ?: return false
        return supportedLocales.any { it.language.equals(requestedLanguage, ignoreCase = true) }
    }

    // 待同步的计划与当前观察到的计划不一致时视为过期
    private fun isPlanSyncStale(pendingSync: PlanCommand?, observedPlan: MultiRoleVoicePlanSummary?): Boolean {
        // No pending command means nothing is waiting to sync, so it is never stale.
        if (pendingSync == null) return false
        return when (pendingSync) {
            // A clear is stale while any plan is still observed. A selection is stale when no plan
            // is observed or its type or id differs.
            PlanCommand.ClearSelection -> observedPlan != null
            is PlanCommand.SelectPlan -> observedPlan == null ||
                    observedPlan.planType != pendingSync.planType ||
                    observedPlan.planId != pendingSync.planId
        }
    }

    // 全部音色
    val allVoiceList: StateFlow<List<VoiceItem>>

    // 当前语言
    private val _locale: StateFlow<Locale>

    fun filterVoices() {
        filterVoicesByLocale(_locale.value)
        filterRemoteVoices(_locale.value)
    }

    fun isStoppedOrCompleted(): Boolean {
        return chunkPlaybackStateFlow.value == TtsPlayStates.Stopped ||
                chunkPlaybackStateFlow.value == TtsPlayStates.Completed
    }

    val currentLocator: StateFlow<Locator?>

    private val _currentLocatorFlow: MutableStateFlow<Locator?>

    private val currentLocatorFlow: MutableStateFlow<Locator?>

    fun isPaused(): Boolean {
        return chunkPlaybackStateFlow.value == TtsPlayStates.Paused
    }

    fun setTimer(minutes: Int) {
        // Zero or a negative value cancels the running timer instead of starting one.
        if (minutes > 0) {
            timerManager.startTtsTimer(minutes)
        } else {
            timerManager.stopTtsTimer()
        }
    }

    // 停止朗读
    fun stopTts(clearSavedTtsProgress: Boolean, keepCompletedState: Boolean) {
        // Auto-play is turned off only on a real stop. Stopping at completion keeps it on.
        if (!keepCompletedState) {
            autoPlayEnabled = false
        }
        Logger.i(
            TAG,
            "stop tts: clearSavedTtsProgress=$clearSavedTtsProgress, keepCompletedState=$keepCompletedState"
        )
        stopPreviewPlayback(clearMultiRoleState = true)
        activePlaybackJob?.cancel()
        activePlaybackJob = null
        chunkTtsController().stop()
        // The live position is always cleared. The saved reading progress below is cleared only
        // when asked.
        currentLocatorFlow.value = null
        // Completed and Stopped both count as idle in isStoppedOrCompleted().
        _ttsPlayStateChange.value = if (keepCompletedState) {
            TtsPlayStates.Completed
        } else {
            TtsPlayStates.Stopped
        }
        Logger.i(TAG, "_ttsPlayStateChange when stop:${_ttsPlayStateChange.value}")

        mediaService.releaseSession()

        // Passing null also clears the position published through Reader.
        if (clearSavedTtsProgress) {
            _currentLocatorFlow.value = null
            Reader.emitPosition(null)
        }
    }

    val panelState: StateFlow<TtsSelection>

    val events: StateFlow<ViewEvent>

    fun playNext(): Boolean? {
        // The result is null when there is no navigator, so callers must handle three outcomes.
        val next = getCurrentNavigator()?.X()
        Logger.i(TAG, "next: textAwareNavigator:${getCurrentNavigator()}, hasNext:${next}")
        if (next == true) {
            Logger.i(
                TAG,
                "PLAY_RESOLVE next_requested currentPosition=${currentLocator.value?.toJSON()} " +
                        "prepare=${currentLocatorFlow.value?.toJSON()}"
            )
            // Advance only when the navigator reports a next item. Null and false leave playback
            // where it is.
            getCurrentNavigator()?.I()
        }
        return next
    }

    fun updateCurrentVoiceFromServer(voiceId: String, updateTime: Long) {
        val currentVoice = allVoiceList.value.find { it is VoiceItem.BaseVoiceItem && it.voiceId == voiceId }
        val bookFilePath = bookFilePath
        if (bookFilePath != null) {
            // This blocks the calling thread. A failed read or a value that is not a number falls
            // back to 0, so the server value then always wins.
            val pref = runCatching { runBlocking { ReaderPreference.getLocalUpdateTime(bookFilePath) }.toLong() }.getOrNull()
            val localUpdateTime = pref ?: 0L
            // Only a strictly older server time is skipped. For example, 100 against a local 120
            // is ignored, while 120 against 120 is applied.
            if (updateTime < localUpdateTime) {
                Logger.i(TAG, "updateCurrentVoiceFromServer: updateTime=$updateTime is older than localUpdateTime=$localUpdateTime, skip update")
                return
            }
        }
        Logger.i(TAG, "updateCurrentVoiceFromServer setSelectedVoice:$currentVoice, bookFilePath:$bookFilePath allVoiceList.size=${allVoiceList.value.size}")
        // An unknown voice leaves the selection unchanged, but the id and time are still saved
        // below.
        if (currentVoice == null) {
            Logger.i(TAG, "updateCurrentVoiceFromServer: not found matching voice for voiceId=$voiceId, skip update")
        } else {
            _selectedVoice.value = currentVoice
        }

        // Without a book file path there is no age check and nothing is saved.
        bookFilePath?.let { filePath ->
            scope.launch {
                ReaderPreference.updateVoiceFromServer(voiceId, filePath, updateTime)
            }
        }
    }

    val positionFlow: Flow<Locator>

    val cloneVoices: StateFlow<List<VoiceItem.CloneVoiceItem>>

    fun onCleared() {
        val state = chunkPlaybackStateFlow.value
        val publicationId = publication.metadata.g()
        val sessionId = mediaService.sessionFlow.value?.publication?.metadata?.g()
        Logger.i(TAG, "onCleared playState=$state, publication=$publicationId, session=$sessionId")
        // 取消清理作业
        cleanupJob?.cancel()
        multiRolePanelUseCase().stop()
        chunkTtsController().stopAll()
        chunkTtsController().release()

        getUrlPreviewController().release()

        getPreviewController().stop()
    }

    private val _selectedVoice: MutableStateFlow<VoiceItem>

    val selectedVoice: StateFlow<VoiceItem>

    fun onEmotionEnhancementChanged(enabled: Boolean) {
        Logger.i(TAG, "onEmotionEnhancementChanged enabled=$enabled")
        scope.launch {
            // The state is captured before the preference changes. A paused session also counts,
            // so it is restarted too.
            val wasPlaying = isPlaying() || isPaused()
            ReaderPreference.setEmotionEnhancementEnabled(enabled)
            ToastUtils.t(
                if (enabled) {
                    R.string.str_emotion_enhancement_dialogue_enabled
                } else {
                    R.string.str_emotion_enhancement_dialogue_disabled
                }
            )
            if (wasPlaying) {
                restartPlayback(true, true)
            }
        }
    }

    fun onEnableMultiRoleClick(isRetry: Boolean) {
        // Without a book id, multi-role cannot be enabled, and the click does nothing.
        val currentBookId = this.bookId ?: return
        Logger.w(TAG, "onEnableMultiRoleClick: isRetry=$isRetry, bookId=$currentBookId")
        multiRolePanelUseCase().prepare()
        scope.launch {
            val startPosition = checkMultiRoleReady()
            // With no start position the panel is dismissed, so it does not stay half-enabled.
            if (startPosition == null) {
                Logger.e(TAG, "onEnableMultiRoleClick ignored: startPosition is null")
                ToastUtils.t(R.string.str_multi_role_no_text_detected)
                getMultiRoleVoicePanelUseCase().dismiss()
                return@launch
            }
            Logger.i(
                TAG,
                "onEnableMultiRoleClick event=${
                    if (isRetry) {
                        "retry"
                    } else {
                        "enable"
                    }
                } bookId=$currentBookId, language=${startPosition.language}, position=${startPosition.position}"
            )
            getMultiRoleVoicePanelUseCase().enable(
                MultiRoleVoicePanelUseCase.EnableRequest(
                    currentBookId,
                    startPosition.language,
                    startPosition.position,
                    currentLanguageOf()
                )
            )
        }
    }

    val errorEvents: Flow<TtsEvent>

    val voiceListFlow: Flow<List<VoiceItem>>

    fun createPreferencesViewModel(): UserPreferencesViewModel<f0_2, AndroidTtsPreferences> =
        UserPreferencesViewModel(
            scope,
            preferencesManager,
            ::createLocalEditor
        )

    val multiRolePanelState: StateFlow<MultiRolePanelState>
        get() = multiRolePanelUseCase().panelState()
}
