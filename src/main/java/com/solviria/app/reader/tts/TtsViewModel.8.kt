package com.solviria.app.reader.tts

import android.app.Application
import android.speech.tts.TextToSpeech
import avatar.AvatarState
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.tts.remotetts.RemoteTtsError
import com.solviria.app.reader.widget.voice.VoiceSelectionListener
import emotion.EmotionEnhancementState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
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
import playback.EventState
import playback.PlaybackState
import voiceplan.VoicePlanPanelState
import voiceplan.selectedPlanSummary
import java.util.Locale
import kotlin.Pair

class TtsViewModel(
    application: Application,
    private val scope: CoroutineScope,
    private val publication: Publication,
    private val bookId: String,
    private val navigatorFactory: TtsNavigatorFactory<f0_2, AndroidTtsPreferences, c0_2, AndroidTtsEngine.a_2, AndroidTtsEngine.Voice>,
    private val remoteNavigatorFactory: TtsNavigatorFactory<f0_2, AndroidTtsPreferences, c0_2, RemoteTtsError, AndroidTtsEngine.Voice>,
    private val mediaService: MediaServiceFacade,
    private val moreMenuEmotionStateFlow: StateFlow<EmotionEnhancementState>,
    private val bookId2: String,
    private val bookFilePath: String,
    publication2: Publication,  // 用于检查多角色支持
) : j_2.b_2,
    VoiceSelectionListener {

    /** 最近一次记录的播放位置及时间 */
    private var lastPlayPosition: Pair<Locator, Long>? = null

    /** 系统TTS引擎 */
    private var textToSpeech: android.speech.tts.TextToSpeech? = null

    /** 多角色预览是否进行中 */
    private var multiRolePreviewActive = false

    /** 是否多角色 */
    private val multiRoleSupported: Boolean = requestMultiRoleSupported(publication2)

    /** 当前区域 */
    private var localeState = MutableStateFlow<Locale?>(null)

    /** 当前区域 */
    val locale: StateFlow<Locale?> = localeState

    /** 定时器 */
    val timerManager: TimerManager = TimerManager(application) { onStopSpeak() }

    /** 播放状态 */
    private val mutableEvents: MutableStateFlow<PlaybackState> = MutableStateFlow(PlaybackState())
    /**
     * This exposes the mutable flow itself, so callers outside this class can also write the
     * playback state.
     */
    val playbackState: MutableStateFlow<PlaybackState> = mutableEvents

    /** 事件状态 */
    private val mutableEvents2: MutableStateFlow<EventState> = MutableStateFlow(EventState())

    /** 分段播放状态 */
    private var avatarStateFlow = MutableStateFlow<AvatarState?>(null)
    /**
     * Read-only view given to the chunk controller; it changes the state only through
     * setAvatarState.
     */
    private val chunkPlaybackStateFlow = avatarStateFlow.asStateFlow()

    /** 当前选中的语音 StateFlow */
    private val mutableSelectedVoice = MutableStateFlow<VoiceItem?>(null)
    val selectedVoice: StateFlow<VoiceItem?> = mutableSelectedVoice

    /** 当前选中的多角色播放配置，状态 StateFlow */
    private val multiRolePlanState = MutableStateFlow<MultiRoleVoicePlanSummary?>(null)

    /** 自定义事件 */
    private val eventState = MutableStateFlow<PlanCommand?>(null)

    /** 加载状态 */
    private val loadingState = MutableStateFlow(false)

    /** 当前选中的多角色配置 ID */
    private val pendingPlanId = MutableStateFlow<String?>(null)

    /** 当前朗读位置 */
    private val currentTtsLocator = MutableStateFlow<Locator?>(null)

    private val avatarPlayingFlow = MutableStateFlow(false)
    private val avatarAnimationSpeedFlow = MutableStateFlow(0f)

    /**
     * A send suspends once the default buffer of the channel is full.
     */
    private val eventChannel: Channel<Event> = Channel(Channel.BUFFERED)

    /** 偏好配置 */
    private val lazyPreferences = unsafeLazy { getUserPreferencesViewModel(application) }

    private val userPreferencesViewModel: UserPreferencesViewModel<f0_2, AndroidTtsPreferences>
        get() = lazyPreferences.value

    /**
     * 多角色语音用例
     */
    private val lazyMultiRoleUseCase = unsafeLazy { MultiRoleVoiceUseCase(publication, bookFilePath) }

    /**
     * 多角色语音用例
     */
    private val multiRoleUseCase
        get() = lazyMultiRoleUseCase.value

    /**
     * Built on first use; the lambdas read currentLocator and currentTtsLocator at call time, so
     * the controller always sees their latest values.
     */
    private val chunkControllerLazy  = unsafeLazy {TtsViewModelChunkPlaybackController(
        scope = scope,
        userPreferencesViewModel= lazyPreferences.value,
        moreMenuEmotionStateFlow= moreMenuEmotionStateFlow,
        chunkPlaybackStateFlow = chunkPlaybackStateFlow,
        mediaControlsFlow = mediaService.mediaControls,
        updateAvatarState = { state -> setAvatarState(state) },
        getCurrentLocatorValue = { currentLocator.value },
        setPlayingLocator = { calibrateLocatorOf(it) },
        currentPublication = publication,
        setCurrentPosition = {locator, currentTime -> setCurrentPosition(locator, currentTime) },
        getCurrentPlayingLocatorValue = { currentTtsLocator.value },
        )
    }

    private val chunkController
        get() = chunkControllerLazy.value

    /**
     * Session activity is reported straight from loadingState.
     */
    val isSessionActive: StateFlow<Boolean> = loadingState

    /** 段落播放定位句柄 */
    private val currentLocatorFlow = MutableStateFlow<Locator?>(null)

    /**
     * Position of the utterance being read.
     *
     */
    val currentLocator: StateFlow<Locator?> = currentLocatorFlow

    sealed class Event {
        class OnError(val error: PlaybackError) : Event()
        class OnLanguage(val language: Language) : Event()
    }

    data class MultiRoleEnableContext(val language: String, val position: String)

    interface PlaybackListener {
        /**
         * should return false, if the book is not supported by TTS
         */
        fun onPlayback(): Boolean
    }


    /**
     * Resolves the resume locator for TTS playback.
     *
     * @return a pair of resolved locator and log source.
     */
    private suspend fun resolveResumeLocator(fallbackLocator: Locator): Pair<Locator, String> {
        // When no utterance progress is available, the caller's locator is used and tagged
        // "fallbackLocator" for the log.
        val resolved = resolveCurrentUtteranceProgress() ?: Pair(fallbackLocator, "fallbackLocator")
        Logger.i(TAG, "PLAY_RESOLVE source=${resolved.second}, fallback=${fallbackLocator.toJSON()}, resolved=${resolved.first.toJSON()}")
        return resolved
    }

    /**
     * Reads the current playback speed from the TTS preferences editor.
     */
    private fun currentPlaybackSpeed(): Double? {
        // Null when there is no current TTS state or it has no speed.
        return currentTtsState()?.speed?.value
    }

    private fun toPlanSummary(plans: MultiRoleVoicePlans): MultiRoleVoicePlanSummary {
        val panelState = VoicePlanPanelState(
            visible = true,
            smartPlan = plans.smartPlan,
            customPlans = plans.customPlans ?: emptyList(),
        )
        // A null customPlans is passed on as an empty list, and the panel is always built as
        // visible.
        return selectedPlanSummary(panelState, plans.selected)
    }

    private fun calibrateLocatorOf(locator: Locator) {
        currentTtsLocator.value = locator
    }

    /**
     * Restarts current TTS session after voice changes, resuming from the current utterance.
     *
     * Behavior rules:
     * - if [forceAutoPlayForCurrentSelection] is set, playback resumes when [autoPlay] is true
     * - otherwise playback resumes only when [autoPlay] is true and the selected voice is local
     *
     * @return false when there is no utterance position to resume from.
     */
    suspend fun restartSession(
        autoPlay: Boolean,
        forceAutoPlayForCurrentSelection: Boolean = false,
    ): Boolean {
        // Nothing is restarted or committed when no utterance position can be resolved, so the
        // current session is left as it is.
        val resolvedProgress = resolveCurrentUtteranceProgress() ?: run {
            Logger.i(TAG, "VOICE_RESTART autoPlay=$autoPlay, forceAutoPlayForCurrentSelection=$forceAutoPlayForCurrentSelection, skipped_no_utterance_position")
            return false
        }
        val resumeLocator = resolvedProgress.first
        val source = resolvedProgress.second

        val currentVoice = selectedVoice.value as? VoiceItem
        val currentRemoteVoice =  currentVoice !is VoiceItem.LocalVoiceItem
        // A null selection counts as remote here, so without a selected local voice playback only
        // resumes when forceAutoPlayForCurrentSelection is set.
        val shouldAutoPlay = if (forceAutoPlayForCurrentSelection) autoPlay else autoPlay && !currentRemoteVoice

        Logger.i(
            TAG,
            "VOICE_RESTART autoPlay=$autoPlay, forceAutoPlayForCurrentSelection=$forceAutoPlayForCurrentSelection, source=$source, resumeLocator=${resumeLocator.toJSON()}",
        )
        // The session is restarted at the resolved locator first, and only then is the selected
        // voice written into the preferences.
        startPlaybackAt(locator = resumeLocator, autoPlay = shouldAutoPlay)
        commitVoiceSelection()
        Logger.i(
            TAG,
            "VOICE_RESTART source=$source currentRemote=$currentRemoteVoice, shouldAutoPlay=$shouldAutoPlay, resumed=true",
        )
        // Wait until the media session is available again.
        mediaService.getSession()
            .map { it != null }
            .first { it }
        // True is returned only after the session flow emits a non-null session; if none ever
        // appears, this call stays suspended.
        return true
    }

    /**
     * Sets avatar state for chunk playback.
     *
     * @param state new avatar state.
     */
    private fun setAvatarState(state: AvatarState) {
        avatarStateFlow.value = state
        Logger.i(TAG, "chunk playback state=$state")
    }

    /**
     * Initializes remote voice list from preference and server.
     */
    private suspend fun initRemoteVoiceList() {
        // The cached list is grouped first so voices are available before the server answers. A
        // successful server reply regroups over it; idle, empty or failed replies only log and
        // keep the cached grouping.
        ReaderPreference.getRemoteVoiceList().also {
            Logger.i(TAG, "get remote voice list from preference")
            groupRemoteVoices(it)
        }

        when (val server = ReaderRepository.getRemoteVoiceFromServerNew()) {
            Result.Idle -> Logger.w(TAG, "get remote voice list from server idle")
            is Result.Success -> {
                Logger.i(TAG, "get remote voice list from server")
                groupRemoteVoices(server.data)
            }

            is Result.EmptyData -> {
                Logger.w(TAG, "get remote voice list from server empty:${server.msg}")
            }

            is Result.Error -> {
                Logger.w(TAG, "get remote voice list from server failed:${server.exception.message}")
            }

            is Result.Failed -> {
                Logger.w(TAG, "get remote voice list from server failed:${server.errorCode}, ${server.errorMsg}")
            }
        }
    }

    /**
     * Tries to reuse the current TTS session by resuming its playback.
     *
     * @return true when reuse is handled.
     */
    private fun tryReuseSession(): Boolean {
        val navigator = getCurrentNavigator()
        val hasSession = navigator != null
        Logger.i(TAG, "PLAY_REUSE session=$hasSession, position=${currentLocator.value?.toJSON()}")
        // Without a navigator the media service is not touched and the caller must start a new
        // session.
        if (!hasSession) return false
        navigator?.e()
        mediaService.setStartPlayTime()
        return true
    }

    private fun clearSelectedPlan() {
        multiRolePlanState.value = null
    }

    /**
     * Resets every preview field, including multiRolePreviewActive, so a later preview starts from
     * a clean state.
     */
    private fun clearMultiRolePreview() {
        Logger.i(TAG, "clearMultiRolePreviewState planId=${pendingPlanId.value}, isPlaying=${avatarPlayingFlow.value}, progress=${avatarAnimationSpeedFlow.value}")
        pendingPlanId.value = null
        avatarPlayingFlow.value = false
        avatarAnimationSpeedFlow.value = 0f
        multiRolePreviewActive = false
    }

    private fun initTts() {
        try {
            // If construction throws, textToSpeech stays null and later calls through it do
            // nothing.
            textToSpeech = TextToSpeech(BaseApp.instance, ::onTtsInit)
        } catch (e: Exception) {
            Logger.e(TAG, "initTts:exception", e)
        }
    }

    /**
     * Marks a preview as playing with speed reset to 0; multiRolePreviewActive is not changed
     * here, unlike in clearMultiRolePreview.
     */
    private fun setMultiRolePreviewLoading(planId: String) {
        Logger.i(TAG, "setMultiRolePreviewLoading planId=$planId")
        pendingPlanId.value = planId
        avatarPlayingFlow.value = true
        avatarAnimationSpeedFlow.value = 0f
    }

    /**
     * Resets all playback related StateFlow values.
     */
    private fun resetPlaybackFlows() {
        // playbackState and mutableEvents are the same flow, so these two lines update one value
        // twice.
        playbackState.value = playbackState.value.copy(isPlaying = false)
        mutableEvents.value = mutableEvents.value.copy(isPlaying = false)
        mutableEvents2.value = mutableEvents2.value.copy(isSessionActive = false)
        localeState.value = null
    }

    /**
     * Called when the system TTS engine has finished initialising.
     */
    private fun onTtsInit(status: Int) {
        // The status argument is not checked, so language and voice loading run on every init
        // callback.
        initTtsDefaultLanguage()
        loadAndroidTtsVoices()
    }

    /**
     * Writes the selected voice into the TTS preferences and commits them.
     */
    private fun commitVoiceSelection() {
        val voice = selectedVoice.value
        // Only a BaseVoiceItem written through a LocalTtsPreferencesEditor is committed; any other
        // voice or editor leaves preferences untouched.
        if (voice is VoiceItem.BaseVoiceItem) {
            val voiceId = voice.voiceId
            val preferencesViewModel = userPreferencesViewModel
            val editor = preferencesViewModel.editor.value
            if (editor is LocalTtsPreferencesEditor) {
                editor.voice.set(AndroidTtsEngine.Voice.a_2(voiceId))
                preferencesViewModel.commit()
                Logger.i(TAG, "commit tts voice:$voiceId")
                Logger.i(TAG, "commit tts speed:${editor.speed.value}")
                Logger.i(TAG, "commit tts editor voice:${editor.voice.value}")
            }
        }
    }

    private fun initTtsDefaultLanguage() {
        // Falls back to English while no locale is known; a setLanguage failure is only logged.
        val language = locale.value ?: Locale.ENGLISH
        try {
            textToSpeech?.setLanguage(language)
        } catch (e: Exception) {
            Logger.d(TAG, "initTtsDefaultLanguage:setLanguage error!", e)
        }
    }

    /**
     * compareLanguageKey gives 0 to keys starting with needle, ignoring case, and 1 otherwise, so
     * an ascending sort puts matches first. For example, with needle "en", "en-US" gets 0 and
     * "fr-FR" gets 1.
     */
    companion object {
        private const val TAG = "TtsViewModel"

        /**
         * 获取语言排序
         *
         * @param needle
         */
        fun compareLanguageKey(
            needle: String,
        ): (MutableMap.MutableEntry<String, VoiceItem>) -> Comparable<*> = {
            if (it.key.startsWith(needle, ignoreCase = true)) 0 else 1
        }

        /**
         * Keys missing from orderMap, or mapped to null, get Int.MAX_VALUE and sort after every
         * listed key.
         */
        fun fallbackLanguageSortKey(
            orderMap: Map<String?, Int?>,
        ): (MutableMap.MutableEntry<String?, VoiceItem>) -> Comparable<*> = {
            orderMap[it.key] ?: Int.MAX_VALUE
        }

        /**
         * Null keys are mapped to "" so the comparator never sees a null.
         */
        fun languageKeySortKey(): (MutableMap.MutableEntry<String?, VoiceItem>) -> Comparable<*> =
            { it.key ?: "" }
    }

}
