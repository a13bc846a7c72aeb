package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.tts.multirole.MultiRolePanelEvent
import com.solviria.app.reader.tts.remotetts.RemoteTtsError
import com.solviria.app.reader.widget.voice.VoiceSelectionListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import logging.Logger
import navigation.NavigatorState
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import playback.PlaybackState
import playback.VoiceSettingsState
import reader.ReaderUiState
import selection.TtsSelectionState
import java.util.Locale

class TtsViewModel(
    private val publication: Publication,
    private val publicationId: String,
    private val androidNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>,
    private val remoteNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, RemoteTtsError, AndroidTtsEngine.Voice>,
    private val mediaService: MediaServiceFacade,
    private val bookId2: String?,
    private val bookFilePath: String?,
    private val multiRoleSupported: Boolean,
    val timerManager: TimerManager,
) : TtsNavigator.Listener, VoiceSelectionListener {

    /**
     * One-off notifications for playback errors and for the detected language.
     */
    sealed class TtsEvent {
        class ErrorEvent(val error: TtsPlaybackError) : TtsEvent()

        class LanguageEvent(val language: Language) : TtsEvent()
    }

    data class MultiRoleEnableContext(val language: String, val position: String)

    /**
     * MainScope runs on the main dispatcher with a supervisor job, so one failed launch does not
     * cancel the others.
     */
    private val scope = MainScope()
    private var observersStarted = false
    private var lastAutoPlay = false
    private var localeApplied = false
    private var playbackJob: Job? = null

    private val readerState: StateFlow<ReaderUiState?> = MutableStateFlow(null)

    private val localeState = MutableStateFlow<Locale?>(null)
    /**
     * Shared lazily with null as its initial value, so nothing is collected until the first
     * subscriber.
     */
    val locale: StateFlow<Locale?> = localeState.stateIn(scope, SharingStarted.Lazily, null)

    val playbackState: StateFlow<PlaybackState?> = MutableStateFlow(null)
    private val events: StateFlow<PlaybackState?> = MutableStateFlow(null)
    val navigatorState: StateFlow<NavigatorState?> = MutableStateFlow(null)
    val voiceSettingsState: StateFlow<VoiceSettingsState?> = MutableStateFlow(null)
    val voiceItems: StateFlow<List<VoiceItem>> = MutableStateFlow(emptyList())

    private val mutableSelectedVoice = MutableStateFlow<VoiceItem?>(null)
    private val multiRolePlanState = MutableStateFlow<MultiRoleVoicePlanSummary?>(null)
    private val eventState = MutableStateFlow<PlanCommand>(PlanCommand.ClearSelection)
    private val activeTtsSelectionState: StateFlow<TtsSelectionState?> = MutableStateFlow(null)

    // 播放状态（暂停/播放）
    private val playingState: StateFlow<Boolean> = MutableStateFlow(false)
    private val speechRate: StateFlow<Float> = MutableStateFlow(1.0f)

    // Cached play state flows, keyed by voice id
    private val downloadStates: MutableMap<String, StateFlow<Boolean>> = mutableMapOf()

    private val pendingPlanId = MutableStateFlow<String?>(null)
    private val avatarPlayingFlow = MutableStateFlow(false)
    private val avatarAnimationSpeedFlow = MutableStateFlow(0f)
    private val planPlayStateById: MutableMap<String, StateFlow<Boolean>> = mutableMapOf()
    private val planProgressById: MutableMap<String, StateFlow<Float>> = mutableMapOf()

    private val currentLocator: StateFlow<Locator?> = MutableStateFlow(null)
    private val currentLocatorFlow = MutableStateFlow<Locator?>(null)

    //准备好的locator
    private val preparedNavigatorLocator = MutableStateFlow<Locator?>(null)

    val highlightedLocator: StateFlow<Locator?> = MutableStateFlow(null)
    val lastSpokenLocator: StateFlow<Locator?> = MutableStateFlow(null)

    fun onSelectMultiRolePlan(planType: MultiRolePlanType, planId: String) {
        // Without a book id the whole selection is ignored, including the plan command and the
        // summary update.
        val currentBookId = bookId2 ?: return
        Logger.info("TtsViewModel", "onSelectMultiRolePlan: bookId=$currentBookId, planType=$planType, planId=$planId")
        eventState.value = PlanCommand.SelectPlan(planType = planType, planId = planId)
        updateMultiRolePlanSummary(planType = planType, planId = planId)
        // Captured right after the summary update, so the coroutine works with the plan chosen by
        // this call even if the state changes before it runs.
        val selectedSummary = multiRolePlanState.value
        scope.launch {
            selectMultiRolePlan(selectedSummary)
        }
        syncMultiRoleSelection(
            currentBookId = currentBookId,
            planType = planType,
            planId = planId,
            failureLog = "onSelectMultiRolePlan sync failed:"
        )
    }

    fun onSelectSingleVoice(voice: VoiceItem.BaseVoiceItem) {
        val currentBookId = bookId2
        // Computed before the clearing below, which would otherwise erase the evidence and skip
        // the sync to NONE.
        val hadMultiRoleSelection = multiRolePlanState.value != null || isMultiRoleActive()

        if (hadMultiRoleSelection) {
            eventState.value = PlanCommand.ClearSelection
            clearSelectedPlan()
        }
        setSelectedVoice(voice)

        // The server-side choice is reset with type NONE and an empty plan id only when a
        // multi-role choice existed and the book id is known.
        if (hadMultiRoleSelection && currentBookId != null) {
            syncMultiRoleSelection(
                currentBookId = currentBookId,
                planType = MultiRolePlanType.NONE,
                planId = "",
                failureLog = "onSelectSingleVoice clear multi role selection failed:"
            )
        }
    }

    override fun getMultiRolePlanPlayState(planId: String): StateFlow<Boolean> {
        // One flow is cached per plan id, so repeated calls share it. It is started eagerly and
        // lives as long as the scope.
        return planPlayStateById.getOrPut(planId) {
            // True only while the avatar is playing and this plan is the pending one.
            combine(pendingPlanId, avatarPlayingFlow) { pendingId, isPlaying ->
                isPlaying && pendingId == planId
            }.stateIn(scope, SharingStarted.Eagerly, false)
        }
    }

    fun onVoicePanelDismissed() {
        Logger.info("TtsViewModel", "onVoicePanelDismissed: stop panel-visible polling")
        multiRolePanelUseCase().setPanelVisible(false)
    }

    override fun onStopRequested() {
        Logger.debug("TtsViewModel", "onStopRequested")
        stopPlayback()
    }

    fun onVoicePanelEvent(event: MultiRolePanelEvent) {
        Logger.debug("TtsViewModel", "onVoicePanelEvent: event=${event::class.simpleName}")
        when (event) {
            MultiRolePanelEvent.Shown -> onVoicePanelShown()
            MultiRolePanelEvent.Dismissed -> onVoicePanelDismissed()
            MultiRolePanelEvent.EnableClick -> onEnableMultiRoleClick(isRetry = false)
            MultiRolePanelEvent.RetryClick -> onRetryMultiRoleClick()
            is MultiRolePanelEvent.SelectPlan -> onSelectMultiRolePlan(event.planType, event.planId)
            is MultiRolePanelEvent.Idle, is MultiRolePanelEvent.Loading -> Unit
        }
    }

    override fun getMultiRolePlanProgress(planId: String): StateFlow<Float> {
        return planProgressById.getOrPut(planId) {
            combine(
                pendingPlanId,
                avatarPlayingFlow,
                avatarAnimationSpeedFlow,
                navigatorState,
                activeTtsSelectionState
            ) { pendingId, _, _, state, _ ->
                if (pendingId == planId) state?.progress ?: 0f else 0f
            }.stateIn(scope, SharingStarted.Eagerly, 0f)
        }
    }

    fun onVoicePanelShown() {
        val currentBookId = bookId2 ?: return
        Logger.info("TtsViewModel", "onVoicePanelShown: bookId=$currentBookId")
        multiRolePanelUseCase().setPanelVisible(true)
    }

    override fun getPlayState(voiceItem: VoiceItem): StateFlow<Boolean> {
        val baseItem = voiceItem as? VoiceItem.BaseVoiceItem
        // Items that are not base voices map to an empty id and share one cached flow.
        val voiceId = baseItem?.voiceId.orEmpty()
        return downloadStates.getOrPut(voiceId) {
            combine(
                navigatorState,
                playingState,
                activeTtsSelectionState
            ) { _, isPlaying, selection ->
                isPlaying && selection?.voiceId == voiceId
            }.stateIn(scope, SharingStarted.Eagerly, false)
        }
    }

    fun pause() {
        Logger.debug("TtsViewModel", "pause invoke")
        mediaService.pausePlayback()
    }

    override fun getProgress(voiceItem: VoiceItem): StateFlow<Float> {
        val voiceId = (voiceItem as? VoiceItem.BaseVoiceItem)?.voiceId.orEmpty()
        // Playing state and speech rate only trigger recomputation. Progress depends on the
        // navigator state and the selected voice.
        return combine(
            navigatorState,
            playingState,
            speechRate,
            activeTtsSelectionState
        ) { state, _, _, selection ->
            if (selection?.voiceId == voiceId) state?.progress ?: 0f else 0f
        }.stateIn(scope, SharingStarted.Eagerly, 0f)
    }

    fun playPrevious(): Boolean? {
        // Null when there is no navigator. n() is called only when this is true, and the same
        // value is returned to the caller.
        val hasPrevious = currentNavigator()?.P()
        Logger.debug(
            "TtsViewModel",
            "previous: textAwareNavigator:${currentNavigator()}, hasPrevious:$hasPrevious"
        )
        if (hasPrevious == true) {
            val positionLocator = currentLocator.value?.toJSON()
            val preparedLocator = preparedNavigatorLocator.value?.toJSON()
            Logger.debug(
                "TtsViewModel",
                "PLAY_RESOLVE previous_requested " +
                    "currentPosition=$positionLocator prepare=$preparedLocator"
            )
            currentNavigator()?.n()
        }
        return hasPrevious
    }

    suspend fun loadMultiRoleEnableContext(): MultiRoleEnableContext = resolveMultiRoleEnableContext()

    fun requestPlayback(request: PlaybackStart) {
        val positionLocator = currentLocator.value
        val preparedLocator = currentLocatorFlow.value
        val hasActiveSession = currentNavigator() != null
        val previewOwnsSession = isPreviewActive()
        val requestType = request::class.simpleName
        val targetLocator = locatorOf2(request)
        val fallbackLocator = locatorOf(request)
        Logger.debug(
            "TtsViewModel",
            "PLAY_REQ type=$requestType, " +
                "target=${targetLocator?.toJSON()}, " +
                "fallback=${fallbackLocator?.toJSON()}, " +
                "position=${positionLocator?.toJSON()}, " +
                "saved=${preparedLocator?.toJSON()}, " +
                "reusableSession=$hasActiveSession, " +
                "preview=$previewOwnsSession"
        )
        // The preview is stopped before any request type is checked, so it stops even when the
        // request is then skipped.
        if (previewOwnsSession) {
            Logger.debug("TtsViewModel", "PLAY_REQ stop_active_preview_before_main_playback")
            stopPreviewPlayback(clearMultiRoleState = true)
        }
        when (request) {
            is PlaybackStart.ResumeOrStart -> {
                // The checks run in this order: debounce, then paused, then reuse of a live
                // session. A new session is built only when all three fail.
                if (isDebounced()) {
                    Logger.debug("TtsViewModel", "PLAY_REBUILD type=ResumeOrStart skipped_debounce")
                    return
                }
                if (isPaused()) {
                    Logger.debug("TtsViewModel", "PLAY_REBUILD type=ResumeOrStart skipped_waiting")
                    return
                }
                if (hasActiveSession) {
                    Logger.debug("TtsViewModel", "PLAY_REUSE type=ResumeOrStart session=true")
                    tryReuseSession()
                    return
                }
                // The rebuild runs in a coroutine, so requestPlayback returns before playback
                // starts.
                scope.launch {
                    val (resumeLocator, source) = resumeFromLocator(request.fallbackLocator)
                    Logger.debug(
                        "TtsViewModel",
                        "PLAY_REBUILD type=ResumeOrStart " +
                            "session=false source=$source " +
                            "locator=${resumeLocator.toJSON()}"
                    )
                    playFromLocator(resumeLocator, autoPlay = true)
                }
            }

            is PlaybackStart.PlayFromLocator -> {
                // Only locator requests are checked for recent duplicates. ResumeOrStart relies on
                // the debounce check instead.
                if (isRecentDuplicate(request.targetLocator)) {
                    Logger.debug(
                        "TtsViewModel",
                        "PLAY_REBUILD type=PlayFromLocator skipped_debounce " +
                            "locator=${request.targetLocator.toJSON()}"
                    )
                    return
                }
                Logger.debug(
                    "TtsViewModel",
                    "PLAY_REBUILD type=PlayFromLocator " +
                        "session=$hasActiveSession source=targetLocator locator=${request.targetLocator.toJSON()}"
                )
                launchPlayback(request.targetLocator, autoPlay = true)
            }
        }
    }

    fun planSummaryOf(planType: MultiRolePlanType, planId: String): MultiRoleVoicePlanSummary? {
        return findPlanSummary(planType, planId)
    }

    fun setLocale(selectedLocale: Locale?) {
        // Marked as applied even when the locale is null.
        localeApplied = true
        localeState.value = selectedLocale
    }

    fun setSelectedVoice(voice: VoiceItem.BaseVoiceItem) {
        this.mutableSelectedVoice.value = voice
        Logger.debug("TtsViewModel", "currentSelectedVoiceChange setSelectedVoice:${this.mutableSelectedVoice.value}, bookFilePath=$bookFilePath")
        val path = bookFilePath
        if (path != null) {
            val voiceId = voice.voiceId
            // Persisting the voice runs in its own coroutine and is skipped when there is no book
            // file path.
            scope.launch {
                TTSDataEngine.setAudioVoice(bookPath = path, voiceId = voiceId)
            }
        }
        // Read before stopPlayback so the playing or paused state still counts. Including
        // lastAutoPlay keeps autoplay on when voices are switched again before the previous switch
        // has resumed.
        val wasPaused = lastAutoPlay || isPlaying() || isPaused()

        Logger.info("TtsViewModel", "setSelectedVoice voiceId=${voice.voiceId}, autoPlay=$wasPaused")
        stopPlayback()
        // Restored after stopPlayback so the next voice switch sees the autoplay choice made here.
        lastAutoPlay = wasPaused
        playbackJob = scope.launch {
            applyVoiceSelection(autoPlay = wasPaused, voice = voice)
        }
        observersStarted = true
        Logger.debug("TtsViewModel", "set selected voice")
    }
}
