/*
 * Coordinates read-aloud for one open book. It builds the local and remote voice lists, tracks the
 * selected voice or multi-role plan, picks a playback mode, and opens, restarts or stops the media
 * session that speaks the text. Instances come from create; the init block loads saved progress,
 * starts the remote voice fetch, the system TextToSpeech engine, the PDF OCR language watch and
 * the observers, in that order. State lives in MutableStateFlows shared by the collectors launched
 * in scope and by the public calls. The media session's playback flow drives chunkPlaybackState,
 * which feeds the avatar, panel and progress flows. Playback runs either through chunkController
 * in REMOTE_CHUNK mode or through a TtsNavigator opened in mediaService, while previews take over
 * for a time and report their end through runCompletionFlow.
 */
package com.solviria.app.reader.tts

import android.net.Uri
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import app.service.ServiceLocator
import avatar.AvatarState
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.model.Result
import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.bookstate.repository.BookStateRepository
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import com.solviria.app.reader.data.multirole.model.resolveSsmlFallbackModelNumber
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.manager.conversion.preparation.UploadPreparationUseCase
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.tts.chunk.ChunkTtsController
import com.solviria.app.reader.tts.chunk.ChunkTtsRuntimeConfig
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedMode
import com.solviria.app.reader.tts.multirole.MultiRolePanelEvent
import com.solviria.app.reader.tts.native_.NativeTtsNavigatorFactory
import com.solviria.app.reader.tts.preview.PlaybackListener as PreviewPlaybackListener
import com.solviria.app.reader.tts.preview.PreviewRequest
import com.solviria.app.reader.tts.preview.SsmlPreviewPlaybackController
import com.solviria.app.reader.tts.preview.UrlPreviewPlaybackController
import com.solviria.app.reader.tts.remotetts.RemoteTtsError
import com.solviria.app.reader.usecase.MultiRoleVoicePanelUseCase
import com.solviria.app.reader.utils.LocaleMatcher
import com.solviria.app.reader.utils.LocaleUtils
import com.solviria.app.reader.utils.ReaderFormatUtils
import com.solviria.app.reader.utils.extensions.getPositionCfi
import com.solviria.app.reader.utils.extensions.mapState
import com.solviria.app.reader.widget.voice.VoiceSelectionListener
import com.solviria.app.resource.R
import emotion.EmotionEnhancementState
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import logging.Logger
import org.readium.navigator.media.common.MediaMetadata
import org.readium.navigator.media.common.MediaNavigator
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.locate
import org.readium.r2.shared.publication.services.locateProgression
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Try
import pdfocr.PdfOcrLanguageService
import player.PlayerState
import reader.session.BaseReaderInit
import reader.session.NativeInitData
import reader.session.NovelPublication
import reader.session.ReaderInitData
import selection.TtsSelection
import valnetro.ValneTroService
import valnetro.isInValneTroFlow
import com.solviria.app.reader.tts.ReadifyTtsSdkConfigurator as TtsSdkConfigurator

/**
 * Implements TtsNavigator.Listener so the navigators it builds report back here through
 * onStopRequested. It implements VoiceSelectionListener so the voice panel can ask for per-voice
 * and per-plan play-state and progress flows. The constructor is private; create builds the
 * instance from ReaderInitData and clears multi-role state right after.
 */
@OptIn(ExperimentalReadiumApi::class, ExperimentalCoroutinesApi::class)
class TtsViewModel private constructor(
    private val scope: CoroutineScope,
    internal val publication: Publication,
    private val bookTitle: String,
    private val navigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>,
    private val remoteNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, RemoteTtsError, AndroidTtsEngine.Voice>,
    internal val mediaService: MediaServiceFacade,
    private val preferencesManager: PreferencesEditor<AndroidTtsPreferences>,
    private val menuExpandStateFlow: StateFlow<Boolean>,
    private val readerLocator: StateFlow<Locator?>,
    private val moreMenuEmotionStateFlow: StateFlow<EmotionEnhancementState?>,
    private val bookId: String,
    internal val bookFilePath: String?,
    // PDF books skip multi-role selection.
    private val isPdfBook: Boolean,
    // The native reader plays multi-role through the native navigator.
    internal val isNativeReader: Boolean,
    private val initTtsProgressLocatorSource: LocatorSource?,
) : TtsNavigator.Listener, VoiceSelectionListener {

    /**
     * Sent through eventChannel by onPlaybackError and by the navigator setup and session-open
     * paths in startPlaybackAt and generateTtsNavigator.
     */
    sealed class TtsEvent {
        class LanguageEvent(val language: Language) : TtsEvent()
        class ErrorEvent(val error: TtsException) : TtsEvent()
    }

    // 多角色功能開啟上下文（語言 + 位置）
    data class MultiRoleEnableContext(val language: String, val position: String)

    // Where playback should begin.
    interface PlaybackStart {
        /**
         * Resumes the live session if one exists. Otherwise it starts at the resolved TTS
         * progress, and fallbackLocator is used only when no utterance or saved progress maps onto
         * the publication.
         */
        data class ResumeOrStart(val fallbackLocator: Locator) : PlaybackStart
        /**
         * Always rebuilds playback at targetLocator after closing any current session, unless the
         * same locator was accepted within the last 500 ms.
         */
        data class PlayFromLocator(val targetLocator: Locator) : PlaybackStart
    }

    interface PlaybackListener {
        /**
         * should return false, if the book is not supported by TTS
         */
        fun onPlayback(): Boolean
    }

    // Selection or clearing of a multi-role plan.
    internal interface PlanCommand {
        /**
         * Stays in pendingPlanCommand until isPlanSyncObserved finds an observed plan with both
         * the same planType and the same planId.
         */
        data class Select(val planType: MultiRolePlanType, val planId: String) : PlanCommand
        /**
         * Counts as observed once no plan is observed at all.
         */
        data object Clear : PlanCommand
    }

    /**
     * Cleared on every start and on every stop that does not keep the completed state; set to true
     * only when the navigator reports Ended.
     */
    private var autoPlayEnabled = false
    /**
     * Carries the autoplay decision from setSelectedVoice across stopPreviewPlayback into the
     * restart coroutine, and goes back to false once that restart returns. A second voice switch
     * made while the first restart is still running therefore still autoplays.
     */
    private var lastAutoPlay = false
    /**
     * observersStarting guards startObservers against a second run; observersStarted is set only
     * after every collector has been launched.
     */
    private var observersStarted = false
    private var observersStarting = false
    /**
     * Becomes true on the first setLocale call and never goes back; from then on
     * applyInitialLocale leaves the locale alone when voice lists load.
     */
    private var localeApplied = false
    /**
     * True from setMultiRolePreviewLoading until clearMultiRolePreview.
     */
    private var multiRolePreviewActive = false
    private var restartPending = false
    /**
     * Set from outside through setPreparing and read through isPreparing.
     */
    private var preparing = false
    /**
     * While true, resolvePlaybackMode forces REMOTE_CHUNK and requestPlayback stops the preview
     * before main playback starts. runCompletionFlow clears it once a preview's completion
     * handling has returned.
     */
    private var previewActive = false
    // Whether playback should resume once the current preview has finished
    private var resumePlaybackAfterPreview = false
    /**
     * Set on the first startPlaybackAt and never cleared in this class. Once set, a null session
     * playback maps to Ended instead of Idle.
     */
    internal var isPlaybackStarted = false
    /**
     * Last PlayFromLocator target that isRecentDuplicate accepted, with the time it was accepted.
     */
    private var lastLocatorAndTime: Pair<Locator, Long>? = null
    /**
     * Time of the last ResumeOrStart that got past isDebounced; skipped calls leave it unchanged.
     */
    private var lastActionMillis: Long = 0L
    /**
     * Job running MultiRoleSelectionObserver; replaced on each startObservingMultiRoleSelection
     * and cancelled in release.
     */
    private var cleanupJob: Job? = null
    /**
     * The coroutine currently starting playback or restarting for a voice switch. stopTts cancels
     * it so that a stop cuts an in-flight start short.
     */
    private var playbackJob: Job? = null

    internal val defaultLocaleFlow: MutableStateFlow<Locale?> = MutableStateFlow(null)
    /**
     * Seeded from the saved TTS locale, else the system locale. It stays non-null until something
     * calls setLocale with null.
     */
    internal var localeState: MutableStateFlow<Locale?> =
        MutableStateFlow(getPreferredLocale() ?: getSystemLocale())
    val locale: StateFlow<Locale?> = localeState.asStateFlow()
    internal val currentLocale: Locale? get() = locale.value
    val availableLocales: StateFlow<Locale?> = locale

    /**
     * The lambda lets the timer ask, at the moment it checks, whether a media session is open.
     */
    val timerManager = TimerManager(scope, menuExpandStateFlow) { hasActiveSession() }

    // Local voice list loaded / load complete flags of the voice panel.
    internal val ttsStateFlow = MutableStateFlow(TtsUiState())
    /**
     * hasVoices and isLoadComplete for the remote list. initRemoteVoiceList marks it complete
     * after the server call, and resetUiState marks it incomplete.
     */
    private val remoteUiState = MutableStateFlow(TtsUiState())

    /** 全局播放状态 */
    internal val chunkPlaybackState: MutableStateFlow<AvatarState> = MutableStateFlow(AvatarState.Idle)
    val avatarStateFlow: StateFlow<AvatarState> = chunkPlaybackState.asStateFlow()

    // Local voices filtered by locale, and all of them.
    private val systemVoicesFlow = MutableStateFlow<List<VoiceItem>>(emptyList())
    /**
     * Holds the grouped list from initAndroidTtsVoiceList, language label items included;
     * filterVoicesByLocale derives systemVoicesFlow from it.
     */
    internal var voiceItems: MutableStateFlow<List<VoiceItem>> = MutableStateFlow(emptyList())
    // Remote voices filtered by locale, and all of them.
    private val remoteVoices = MutableStateFlow<List<VoiceItem>>(emptyList())
    /**
     * Written only by groupRemoteVoices, with a LangLabelItem ahead of each language group;
     * filterRemoteVoices derives remoteVoices from it.
     */
    private var allVoices: MutableStateFlow<List<VoiceItem>> = MutableStateFlow(emptyList())
    /**
     * allVoicesState collects this eagerly, so the five-second stop window only matters once that
     * collection ends with scope.
     */
    val cloneVoices: StateFlow<List<VoiceItem.CloneVoiceItem>> =
        ServiceLocator.get(ValneTroService::class.java).cloneVoices()
            .scan<List<VoiceItem.CloneVoiceItem>, Pair<List<VoiceItem.CloneVoiceItem>, List<VoiceItem.CloneVoiceItem>>>(
                Pair(emptyList(), emptyList())
            ) { acc, newList ->
                val oldIds = acc.second.map { it.id }.toSet()
                // Keeps only ids absent from the previous emission, so the first list counts as
                // entirely appended against the empty seed. Only the full list is used further down.
                val appended = newList.filter { it.id !in oldIds }
                Pair(appended, newList)
            }
            .onEach { (_, currentList) ->
                // The handler registry is replaced with the full current list on every emission.
                CloneVoiceHandlers.clear()
                CloneVoiceHandlers.addAll(currentList)
            }
            .map { (_, currentList) -> currentList }
            .stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Local, remote and cloned voices, in that order, all unfiltered by locale. distinctBy keeps
     * the first item for each id, so a local voice wins over a remote or cloned voice with the
     * same id, and items with blank ids are dropped.
     */
    val allVoiceList: StateFlow<List<VoiceItem>> =
        combine(voiceItems, allVoices, cloneVoices) { systemVoices, remoteVoices, clonedVoices ->
            (systemVoices + remoteVoices + clonedVoices)
                .distinctBy { it.id }
                .filter { it.id.isNotBlank() }
        }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val filteredVoicesState = MutableStateFlow<List<VoiceItem>>(emptyList())
    private val readOnlyVoiceFilterFlow: StateFlow<List<VoiceItem>> = filteredVoicesState.asStateFlow()
    /**
     * An empty filteredVoicesState means no filter, so the full allVoiceList is shown.
     */
    val voiceListFlow: Flow<List<VoiceItem>> =
        combine(readOnlyVoiceFilterFlow, allVoiceList) { voices, allVoices ->
            if (voices.isNotEmpty()) voices else allVoices
        }

    // Recommended remote voices (at most six).
    internal val recommendedVoices = MutableStateFlow<List<VoiceItem>>(emptyList())

    /**
     * ttsStateFlow and remoteUiState are combined only to trigger recomputation; their values are
     * ignored. The pro check is read on each recomputation, not observed.
     */
    val voiceListState: StateFlow<List<VoiceItem>> = combine(
        systemVoicesFlow,
        remoteVoices,
        ttsStateFlow,
        remoteUiState,
        locale
    ) { systemVoices, remoteVoices, _, _, locale ->
        val isProOrTrial = RenderdUserStateTtsExtension.isProUserState()
        // Pro users get every remote voice, with try-first ones ordered ahead because the
        // descending sort is stable. Everyone else gets only try-first remote voices. System
        // voices always come first and all lists are filtered by the current locale.
        if (isProOrTrial) {
            val filteredRemote = remoteVoices.sortedByDescending { it.isTryFirst }.filterLocale(locale)
            systemVoices.filterLocale(locale) + filteredRemote
        } else {
            systemVoices.filterLocale(locale) + remoteVoices.filter { it.isTryFirst }.filterLocale(locale)
        }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Null until a voice is chosen. resolvePlaybackMode and generateTtsNavigator treat null like a
     * remote voice, because they only test for LocalVoiceItem.
     */
    internal val selectedVoiceFlow = MutableStateFlow<VoiceItem?>(null)
    // 对外只读入口：避免外部拿到 MutableStateFlow 后越权写入。
    val selectedVoice: StateFlow<VoiceItem?> = selectedVoiceFlow.asStateFlow()

    /** 当前选中的多角色播放配置 */
    internal val selectedMultiRolePlanState = MutableStateFlow<MultiRoleVoicePlanSummary?>(null)
    val multiRolePlan: StateFlow<MultiRoleVoicePlanSummary?> = selectedMultiRolePlanState.asStateFlow()
    // The plan command waiting for the observed plans to reflect it.
    internal val pendingPlanCommand = MutableStateFlow<PlanCommand?>(null)

    /**
     * Derived from the selected voice and plan through activeTtsSelection. distinctUntilChanged
     * keeps mediaService.setSelection and the log from firing again for an equal selection. A Plan
     * selection makes resolveChunkFeedMode pick SSML.
     */
    val panelState: StateFlow<TtsSelection> =
        combine(selectedVoice, multiRolePlan) { voice, plan -> activeTtsSelection(voice, plan) }
            .distinctUntilChanged()
            .onEach { logActiveTtsSelection(it) }
            .stateIn(scope, SharingStarted.Eagerly, TtsSelection.None)

    /**
     * True only when the more-menu emotion state is Ready and enabled; a null or non-Ready state
     * reads as false. startObservers forwards each change to mediaService.setEnabled and to the
     * SDK configurator.
     */
    val chunkReady: StateFlow<Boolean> = moreMenuEmotionStateFlow
        .map { it != null && isEmotionEnhancementEnabled(it) }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, false)

    // Single-voice preview: playing flag and progress.
    private val previewPlaying = MutableStateFlow(false)
    private val previewProgress = MutableStateFlow(0f)
    /**
     * Per-voice play-state flows keyed by voiceId, built once in getPlayState and kept as long as
     * scope lives. Items that are not BaseVoiceItem all share the empty-string key.
     */
    private val downloadStates: MutableMap<String, StateFlow<Boolean>> = mutableMapOf()
    /**
     * Per-voice progress flows, cached the same way by getProgress.
     */
    private val progressStates: MutableMap<String, StateFlow<Float>> = mutableMapOf()

    // Multi-role preview: the plan being previewed, its playing flag and progress.
    private val pendingPlanId = MutableStateFlow<String?>(null)
    private val avatarPlayingFlow = MutableStateFlow(false)
    /**
     * Holds the multi-role preview progress reported to the listener's onPlaybackStateChanged;
     * getMultiRolePlanProgress reads it.
     */
    private val avatarAnimationSpeedFlow = MutableStateFlow(0f)
    /**
     * Per-plan flows cached by planId, the same way the per-voice maps are cached.
     */
    private val planPlayStateById = mutableMapOf<String, StateFlow<Boolean>>()
    private val planProgressById = mutableMapOf<String, StateFlow<Float>>()

    /**
     * Recomputed whenever chunk playback, the single-voice preview, the multi-role preview or the
     * selection changes; shouldAnimateAvatar decides from all five.
     */
    val avatarAnimationPlayingState: StateFlow<Boolean> =
        combine(chunkPlaybackState, previewPlaying, pendingPlanId, avatarPlayingFlow, panelState) {
                state, ttsIsPlaying, playingPlanId, multiRoleIsPlaying, selection ->
            shouldAnimateAvatar(state, ttsIsPlaying, playingPlanId, multiRoleIsPlaying, selection)
        }.stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Lets startRemoteVoiceListInitialization run once per instance. The first compareAndSet wins,
     * and the flag is never reset.
     */
    private val completionPending = AtomicBoolean(false)
    private val playbackModeSelector = TtsPlaybackModeSelector()

    /**
     * Created in initTts, used here to list voices and set the language, and shut down in release.
     */
    internal var textToSpeech: TextToSpeech? = null

    /**
     * Buffered, so trySend in startPlaybackAt normally succeeds without suspending. receiveAsFlow
     * hands each event to just one collector.
     */
    internal val eventChannel = Channel<TtsEvent>(Channel.BUFFERED)
    val errorEvents: Flow<TtsEvent> = eventChannel.receiveAsFlow()
    internal val locatorChannel = Channel<Locator>(Channel.BUFFERED)
    val positionFlow: Flow<Locator> = locatorChannel.receiveAsFlow()

    /** 偏好配置 */
    private val lazyPreferences = lazy { createPreferencesViewModel() }

    /**
     * The first access builds the UserPreferencesViewModel. Its editor factory reads the current
     * navigator's voices at that moment.
     */
    internal val preferences: UserPreferencesViewModel<AndroidTtsSettings, AndroidTtsPreferences>
        get() = lazyPreferences.value

    /**
     * Null when Reader has no conversion module or upload repository. The result, null included,
     * is cached after the first read.
     */
    private val uploadPreparationUseCaseLazy: Lazy<UploadPreparationUseCase?> =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            Reader.conversionModule()?.uploadRepository?.let { UploadPreparationUseCase(it) }
        }
    private val uploadPreparationUseCase: UploadPreparationUseCase?
        get() = uploadPreparationUseCaseLazy.value

    /**
     * 多角色语音用例
     */
    private val lazyMultiRoleUseCase = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createMultiRolePanelUseCase() }
    /**
     * Built on first access by createMultiRolePanelUseCase and then shared by every multi-role
     * call; reading multiRolePanelState also builds it.
     */
    private val multiRolePanelUseCase: MultiRoleVoicePanelUseCase
        get() = lazyMultiRoleUseCase.value

    /**
     * SSML preview player used for multi-role previews.
     */
    private val lazyPreviewController = lazy { SsmlPreviewPlaybackController(BaseApp.getInstance(), scope) }
    internal val previewController: SsmlPreviewPlaybackController
        get() = lazyPreviewController.value
    /**
     * URL preview player. stopPreviewPlayback stops both preview players on every call.
     */
    private val previewControllerLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        UrlPreviewPlaybackController(BaseApp.getInstance(), scope)
    }
    internal val urlPreviewController: UrlPreviewPlaybackController
        get() = previewControllerLazy.value

    /**
     * Lazy, so the controller is built on first use; each lambda reads the current value at call
     * time rather than capturing it once.
     */
    private val chunkControllerLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Arguments are passed by position, so their order must match ChunkTtsController's
        // constructor. The locator callbacks lead back into pendingTargetLocator
        // (calibrateLocatorOf), resumeLocator, chunkPlaybackState (setAvatarState) and
        // eventChannel (sendErrorEvent).
        ChunkTtsController(
            BaseApp.getInstance(),
            publication,
            bookTitle,
            mediaService,
            bookId,
            { selectedVoice.value },
            { resolveChunkFeedMode() },
            { multiRolePlan.value?.resolveSsmlFallbackModelNumber() },
            ChunkTtsRuntimeConfig { chunkReady.value },
            { currentPlaybackSpeed() },
            { locator -> calibrateLocatorOf(locator) },
            { locator -> resumeLocator(this, locator) },
            { state -> setAvatarState(state) },
            { error -> sendErrorEvent(this, error) },
        )
    }
    /**
     * stopTts reaches it on every stop, and the preferences observer on every preference change,
     * so either one builds the controller even if chunk mode is never used.
     */
    private val chunkController: ChunkTtsController
        get() = chunkControllerLazy.value

    private val isSessionActive: StateFlow<Boolean> = mediaService.session
        .mapState(scope) { it != null }

    /**
     * Follows whichever session is current; flatMapLatest drops the previous session's locator
     * flow when the session changes. It starts as null.
     */
    val currentLocator: StateFlow<Locator?> = mediaService.session
        .flatMapLatest { session -> currentLocatorFlow(session) }
        .stateIn(scope, SharingStarted.Eagerly, null)

    // Last utterance reached by playback; seeded from the saved TTS progress.
    private val savedLastTtsProgressLocator = MutableStateFlow<Locator?>(null)

    // The target locator while a navigator is being prepared for it.
    private val pendingTargetLocator = MutableStateFlow<Locator?>(null)

    /**
     * A cold flow, collected only through lastSpokenLocator. Its side effects on
     * pendingTargetLocator and savedLastTtsProgressLocator therefore run as long as that eager
     * state is collecting.
     */
    private val utteranceLocators = mediaService.session
        .flatMapLatest { session -> currentUtteranceLocatorFlow(session) }
        .onEach { locator ->
            // Clears the pending target once playback reaches it.
            if (locator != null && isSameLocatorPosition(locator, pendingTargetLocator.value)) {
                pendingTargetLocator.value = null
            }
            // Every non-null utterance locator also becomes the saved progress locator, and nulls
            // leave the last one in place.
            locator?.let { savedLastTtsProgressLocator.value = it }
        }

    /**
     * Word-level highlight for each session. Its locator is handed to resolveUtteranceHighlight
     * together with the pending target and the play state.
     */
    private val tokenHighlights = mediaService.session.flatMapLatest { session -> tokenHighlightFlow(session) }

    /**
     * A null highlight keeps the previous locator, so once set this never goes back to null.
     */
    val lastSpokenLocator: StateFlow<Locator?> =
        combine(utteranceLocators, tokenHighlights, pendingTargetLocator, chunkPlaybackState) { spoken, token, pending, state ->
            resolveUtteranceHighlight(spoken, Triple(token?.locator, pending, state))
        }
            .scan(null as Locator?) { previous, highlight -> highlight ?: previous }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Null when there is no session or the session has no navigator.
     */
    val nextLocator: StateFlow<Locator?> = mediaService.session
        .flatMapLatest { session -> session?.navigator?.nextLocator ?: flowOf(null) }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Holds the time at which isRecentDuplicate last accepted a locator.
     */
    private val elapsedTimeFlow = MutableStateFlow(0L)

    val multiRolePanelState: StateFlow<MultiRolePanelState>
        get() = multiRolePanelUseCase.panelState

    /**
     * Properties declared below this block, such as engineState, multiRolePlayState and
     * playbackStateFlow, are initialized only after it runs, so nothing called from here may read
     * them. The saved-progress load runs in scope and can finish after the observers have started.
     */
    init {
        // Loads the initial TTS progress locator from the given source, if any.
        scope.launch {
            savedLastTtsProgressLocator.value = initTtsProgressLocatorSource?.toLocator(publication)
        }
        // Starts the remote fetch first; it does not wait for the TextToSpeech engine.
        startRemoteVoiceListInitialization()
        // onTtsInit arrives later through the engine callback and fills the local voice list.
        initTts()
        // Does nothing unless the publication offers a PdfOcrLanguageService.
        observePdfOcrLanguage()
        startObservers()
    }

    /**
     * Launches every long-lived collector in scope; each one ends when scope is cancelled.
     */
    private fun startObservers() {
        // Any second call returns here. The flag is never cleared, so observers are launched once
        // per instance.
        if (observersStarting) return
        observersStarting = true

        Logger.d(
            TAG,
            "startObservers bookFilePath=$bookFilePath, publication=${publication.metadata.title}, " +
                "currentSession=${mediaService.session.value?.publication?.metadata?.title}",
        )

        // Every distinct selection is pushed to the media service.
        panelState.onEach { mediaService.setSelection(it) }.launchIn(scope)

        // Because chunkReady is a StateFlow, the media service and the SDK configurator receive
        // the current value at once, then each change.
        chunkReady.onEach {
            mediaService.setEnabled(it)
            TtsSdkConfigurator.updateEnableEmotion(it)
        }.launchIn(scope)

        // locale is a StateFlow and hands its current value to a new collector at once. drop(1)
        // skips that value, so the collector runs only for later changes.
        scope.launch { locale.drop(1).collect(LocaleChangeCollector(this@TtsViewModel)) }

        // Map the playback of the current media session to the play state.
        mediaService.session.flatMapLatest { session ->
            session?.navigator?.playback ?: flowOf(null)
        }.onEach {
            // Kept only so that real transitions are logged.
            val previousState = chunkPlaybackState.value
            // Buffering is checked first, and Ready counts as Playing only when playWhenReady is
            // set. Any other non-null playback is Paused. A null playback reads as Ended once
            // playback has started, and as Idle before that.
            chunkPlaybackState.value = when {
                it?.state is MediaNavigator.State.Buffering -> AvatarState.Loading
                it != null && it.playWhenReady && it.state is MediaNavigator.State.Ready -> AvatarState.Playing
                it?.state is MediaNavigator.State.Ended -> AvatarState.Ended
                it != null -> AvatarState.Paused
                isPlaybackStarted -> AvatarState.Ended
                else -> AvatarState.Idle
            }
            if (previousState != chunkPlaybackState.value) {
                Logger.d(TAG, "_ttsPlayStateChange when session state:${chunkPlaybackState.value}")
            }
            // Ended and Failure also stop the session, and that replaces the state set just above.
            // Ended keeps the saved progress and ends in Completed, with autoplay flagged. Failure
            // goes through stopPlayback and ends in Stopped.
            when (val state = it?.state) {
                is MediaNavigator.State.Ended -> {
                    // Auto-play is turned back on before the stop, so stopTts runs with auto-play
                    // already enabled.
                    autoPlayEnabled = true
                    stopTts(clearSavedTtsProgress = false, keepCompletedState = true)
                    Logger.d(TAG, "ended stop")
                }

                is MediaNavigator.State.Failure -> {
                    (state as? TtsNavigator.State.Failure)?.let { failure -> onPlaybackError(failure.error) }
                    stopPlayback()
                    Logger.d(TAG, "failure stop")
                }

                else -> Unit
            }
        }.launchIn(scope)

        // PlaybackStateCollector sees every chunkPlaybackState value, starting with the current
        // one.
        scope.launch { chunkPlaybackState.collect(PlaybackStateCollector(this@TtsViewModel)) }

        // Each preference change goes to the live Android navigator, if any, and its speed goes to
        // the chunk controller, so speed changes reach both playback paths.
        preferencesManager.preferences.onEach {
            Logger.d(TAG, "preference change: android:${currentNavigator()}")
            currentNavigator()?.submitPreferences(it)
            Logger.d(TAG, "preference change update chunk speed:${it.speed}")
            chunkController.updatePlaySpeed(it.speed)
        }.launchIn(scope)

        errorEvents.onEach { event ->
            when (event) {
                is TtsEvent.LanguageEvent -> Logger.d(TAG, "LanguageEvent: ${event.language} bookFilePath=$bookFilePath")
                is TtsEvent.ErrorEvent -> Logger.i(TAG, "Error: ${event.error}")
            }
        }.launchIn(scope)

        // VoiceListCollector reacts to the merged list, while RecommendedVoiceCollector gets the
        // grouped remote list from allVoices.
        scope.launch { allVoiceList.collect(VoiceListCollector(this@TtsViewModel)) }
        scope.launch { allVoices.collect(RecommendedVoiceCollector(this@TtsViewModel)) }

        scope.launch {
            ServiceLocator.get(ValneTroService::class.java).isInValneTroFlow
                .collect(ValneTroPreviewCollector(this@TtsViewModel))
        }

        // Voice and selection are observed as a pair, so the collector sees both values after
        // either one changes.
        scope.launch {
            combine(selectedVoice, panelState) { voice, selection -> Pair(voice, selection) }
                .collect(VoiceSelectionCollector(this@TtsViewModel))
        }

        // The language falls back to the system locale when no preferred locale is set.
        val language = getPreferredLocale()?.language ?: getSystemLocale().language
        // Loads the multi-role panel data for this book in the background.
        scope.launch {
            multiRolePanelUseCase.execute(MultiRoleVoicePanelUseCase.Request(bookId = bookId, language = language))
        }
        // PDF books never start the selection observer, so cleanupJob stays null for them.
        if (isPdfBook) {
            Logger.i(TAG, "skip multi-role selection observation for PDF bookId=$bookId")
        } else {
            startObservingMultiRoleSelection(bookId)
        }
        // Set last, after every collector has been launched.
        observersStarted = true
    }

    /**
     * Cancels any earlier observer and clears pendingPlanCommand before relaunching, so an old
     * command is not matched against the new observer's plans.
     */
    private fun startObservingMultiRoleSelection(bookId: String) {
        cleanupJob?.cancel()
        pendingPlanCommand.value = null
        cleanupJob = scope.launch {
            MultiRoleSelectionObserver(bookId, this@TtsViewModel)()
        }
    }

    private fun hasActiveSession(): Boolean = mediaService.session.value != null

    private fun isMultiRoleSelectionActive(): Boolean = panelState.value is TtsSelection.Plan

    private fun hasActiveEnhancements(): Boolean {
        // Any non-default value counts as active: a playing preview, a pending plan, or a positive
        // progress.
        return previewPlaying.value || previewProgress.value > 0f || pendingPlanId.value != null ||
            avatarPlayingFlow.value || avatarAnimationSpeedFlow.value > 0f
    }

    /**
     * Only Playing counts; Loading, Paused, Started and Ready do not.
     */
    fun isPlaying(): Boolean = chunkPlaybackState.value == AvatarState.Playing

    // Waiting for speech (buffering): its callers skip a play request then ("skipped_waiting").
    fun isPaused(): Boolean = chunkPlaybackState.value == AvatarState.Loading

    fun isStoppedOrCompleted(): Boolean =
        chunkPlaybackState.value == AvatarState.Stopped || chunkPlaybackState.value == AvatarState.Completed

    internal val isSessionEnded: Boolean get() = isStoppedOrCompleted()

    internal fun setPreviewActive(active: Boolean) {
        previewActive = active
    }

    private fun isPreviewActive(): Boolean = previewActive

    internal fun setPendingRestart(pending: Boolean) {
        restartPending = pending
    }

    internal fun setPreparing(value: Boolean) {
        preparing = value
    }

    fun isPreparing(): Boolean = preparing


    /**
     * Called by the chunk controller to record where chunk playback is heading. utteranceLocators
     * clears it once playback reaches that spot.
     */
    private fun calibrateLocatorOf(locator: Locator) {
        pendingTargetLocator.value = locator
    }

    /**
     * Sets avatar state for chunk playback.
     */
    private fun setAvatarState(state: AvatarState) {
        chunkPlaybackState.value = state
        Logger.i(TAG, "chunk playback state=$state")
    }

    private fun resetUiState() {
        ttsStateFlow.value = ttsStateFlow.value.copy(isLoadComplete = true)
        // Remote load is marked incomplete while the local state is marked complete.
        remoteUiState.value = remoteUiState.value.copy(isLoadComplete = false)
    }

    /**
     * Only accepted calls move lastActionMillis. With the 500 ms interval, calls at 0, 300 and 600
     * ms are accepted, skipped and accepted.
     */
    private fun isDebounced(): Boolean {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastActionMillis < NAVIGATION_DEBOUNCE_INTERVAL) {
            return true
        }
        lastActionMillis = currentTime
        return false
    }

    /**
     * Compares locators with ==, so a locator that differs in any field, text included, is not a
     * duplicate. A skipped call does not refresh the timestamp: repeats at 300 and 600 ms after an
     * accepted call are skipped and then accepted.
     */
    private fun isRecentDuplicate(locator: Locator): Boolean {
        val now = System.currentTimeMillis()
        val last = lastLocatorAndTime
        return if (last != null && last.first == locator && now - last.second < 500) {
            true
        } else {
            elapsedTimeFlow.value = now
            lastLocatorAndTime = Pair(locator, now)
            false
        }
    }

    // Same href and either the same non-blank highlight text or the same CSS selector.
    private fun isSameLocatorPosition(current: Locator, prepared: Locator?): Boolean {
        if (prepared == null) return false
        // Equal locators match even when they carry no highlight or selector.
        if (current == prepared) return true
        if (current.href != prepared.href) return false
        // Blank highlights count as missing, so two blank texts do not make a match.
        val currentExact = current.text.highlight?.takeIf { it.isNotBlank() }
        val preparedExact = prepared.text.highlight?.takeIf { it.isNotBlank() }
        val exactMatch = currentExact != null && currentExact == preparedExact
        // A cssSelector value that is not a String counts as missing.
        val currentCss = current.locations.otherLocations["cssSelector"] as? String
        val preparedCss = prepared.locations.otherLocations["cssSelector"] as? String
        val cssMatch = currentCss != null && currentCss == preparedCss
        return exactMatch || cssMatch
    }

    /**
     * Only PlayFromLocator requests carry a locator. Every other request yields null.
     */
    private fun PlaybackStart.locatorOrNull(): Locator? = (this as? PlaybackStart.PlayFromLocator)?.targetLocator

    /**
     * Entry point for play requests. A running preview is stopped first in both branches, even
     * when the request is then skipped by the debounce.
     */
    fun requestPlayback(request: PlaybackStart) {
        val positionLocator = currentLocator.value
        val preparedLocator = pendingTargetLocator.value
        val hasActiveSession = currentNavigator() != null
        val previewOwnsSession = isPreviewActive()
        val targetLocator = request.locatorOrNull()
        val fallbackLocator = (request as? PlaybackStart.ResumeOrStart)?.fallbackLocator
        Logger.d(
            TAG,
            "PLAY_REQ type=${request::class.simpleName}, target=${targetLocator?.toJSON()}, " +
                "fallback=${fallbackLocator?.toJSON()}, position=${positionLocator?.toJSON()}, " +
                "saved=${preparedLocator?.toJSON()}, reusableSession=$hasActiveSession, preview=$previewOwnsSession"
        )
        if (previewOwnsSession) {
            Logger.d(TAG, "PLAY_REQ stop_active_preview_before_main_playback")
            stopPreviewPlayback(clearMultiRoleState = true)
        }
        when (request) {
            is PlaybackStart.ResumeOrStart -> {
                // ResumeOrStart is filtered by the 500 ms debounce, then by the Loading state,
                // before the session is reused or rebuilt.
                if (isDebounced()) {
                    Logger.d(TAG, "PLAY_REBUILD type=ResumeOrStart skipped_debounce")
                    return
                }
                if (isPaused()) {
                    Logger.d(TAG, "PLAY_REBUILD type=ResumeOrStart skipped_waiting")
                    return
                }
                // Reuse only resumes the existing navigator; the fallback locator is not used in
                // this case.
                if (hasActiveSession) {
                    Logger.d(TAG, "PLAY_REUSE type=ResumeOrStart session=true")
                    tryReuseSession()
                    return
                }
                // The resume point is resolved inside the coroutine because calibration suspends.
                // playbackJob holds the coroutine so that stopTts can cancel it.
                playbackJob = scope.launch {
                    val (resumeLocator, source) = resolveResumeLocator(request.fallbackLocator)
                    Logger.d(TAG, "PLAY_REBUILD type=ResumeOrStart session=false source=$source locator=${resumeLocator.toJSON()}")
                    startPlaybackAt(resumeLocator, autoPlay = true)
                }
            }

            is PlaybackStart.PlayFromLocator -> {
                if (isRecentDuplicate(request.targetLocator)) {
                    Logger.d(TAG, "PLAY_REBUILD type=PlayFromLocator skipped_debounce locator=${request.targetLocator.toJSON()}")
                    return
                }
                Logger.d(TAG, "PLAY_REBUILD type=PlayFromLocator session=$hasActiveSession source=targetLocator locator=${request.targetLocator.toJSON()}")
                // launchPlayback stops and closes any current session first, so PlayFromLocator
                // always starts fresh.
                launchPlayback(request.targetLocator, autoPlay = true)
            }
        }
    }

    /**
     * stopTts runs before pendingTargetLocator is set, because stopTts clears that value.
     */
    private fun launchPlayback(locator: Locator, autoPlay: Boolean) {
        stopTts(clearSavedTtsProgress = false, keepCompletedState = false)
        pendingTargetLocator.value = locator
        playbackJob = scope.launch {
            startPlaybackAt(locator, autoPlay)
        }
    }

    /**
     * Shared by requestPlayback, launchPlayback and restartSession. It commits the voice, posts
     * Started, then either hands the locator to the chunk controller or builds a navigator and
     * opens a media session with it.
     */
    private suspend fun startPlaybackAt(locator: Locator, autoPlay: Boolean) {
        // Reset on every start; only a later Ended sets it again.
        autoPlayEnabled = false
        isPlaybackStarted = true
        commitVoiceSelection()
        mediaService.postToQueue {
            chunkPlaybackState.value = AvatarState.Started
            Logger.d(TAG, "_ttsPlayStateChange when start:${chunkPlaybackState.value}")
        }

        // Set again here because restartSession calls this function directly, without
        // launchPlayback.
        pendingTargetLocator.value = locator
        val playbackMode = resolvePlaybackMode()
        Logger.d(TAG, "PLAY_REBUILD startPlaybackAt autoPlay=$autoPlay playbackMode=$playbackMode locator=${locator.toJSON()}")
        // Chunk mode opens no media session here; the controller owns playback and reports its
        // state through setAvatarState.
        if (playbackMode == TtsPlaybackMode.REMOTE_CHUNK) {
            chunkController.open(locator, autoPlay)
            return
        }

        val nav = generateTtsNavigator(locator)
        // Null comes from a failed factory, which already sent its own ErrorEvent, or from a
        // failed native factory, which sent none. A further ErrorEvent is sent here in both cases.
        if (nav == null) {
            Logger.e(TAG, "startPlaybackAt: generateTtsNavigator returned null")
            pendingTargetLocator.value = null
            chunkPlaybackState.value = AvatarState.Idle
            eventChannel.trySend(TtsEvent.ErrorEvent(TtsException.SessionOpenException(IllegalStateException("TTS navigator init failed"))))
            playbackJob = null
            return
        }

        // The finally block clears pendingTargetLocator whether opening succeeds, fails or is
        // cancelled.
        try {
            Logger.d(TAG, "start openSession in tts view model")
            mediaService.openSession(publication.metadata.identifier ?: "", nav, publication)
        } catch (e: Exception) {
            Logger.e(TAG, "open session exception:${e.message}")
            nav.close()
            // Cancellation leaves the state alone, so a stop that cancelled this job keeps the
            // Stopped or Completed it set.
            if (e !is CancellationException) chunkPlaybackState.value = AvatarState.Idle
            eventChannel.trySend(TtsEvent.ErrorEvent(TtsException.SessionOpenException(e)))
            playbackJob = null
            return
        } finally {
            pendingTargetLocator.value = null
        }

        val isInValneTroFlow = ServiceLocator.get(ValneTroService::class.java).isInValneTroFlow.value
        Logger.d(TAG, "start play autoPlay=$autoPlay isInValneTroFlow=$isInValneTroFlow")
        // While the ValneTro flow is active the session is opened but paused, even when autoPlay
        // was asked for.
        if (autoPlay && !isInValneTroFlow) {
            nav.play()
        } else {
            nav.pause()
        }
        Logger.d(TAG, "played")
    }

    /**
     * Chooses the local or remote factory by the selected voice, and no selection takes the remote
     * one. On failure it sends a NavigatorFactoryError and returns null.
     */
    private suspend fun generateTtsNavigator(initLocator: Locator?): TtsNavigator<*, *, *, *>? {
        Logger.d(TAG, "generateTtsNavigator initLocator:$initLocator")
        // Native-reader playback always takes the native navigator path, whatever voice is selected.
        if (isNativeReader) {
            return generateNativeTtsNavigator(initLocator)
        }

        val isLocalMode = selectedVoice.value is VoiceItem.LocalVoiceItem
        // The cast expects the editor to hold AndroidTtsPreferences; both factories receive the
        // same preferences object.
        val preferences = this.preferences.editor.value.preferences as AndroidTtsPreferences
        Logger.d(TAG, "generateTtsNavigator preferences after:$preferences")
        Logger.d(TAG, "select:${if (isLocalMode) " local" else " remote"}")

        val r = if (isLocalMode) {
            navigatorFactory.createNavigator(this, initLocator, preferences)
        } else {
            remoteNavigatorFactory.createNavigator(this, initLocator, preferences)
        }
        return when (r) {
            is Try.Success -> r.value
            is Try.Failure -> {
                if (!isLocalMode) {
                    Logger.e(TAG, "init remote failed: msg ${r.value.message} cause ${r.value.cause?.message}")
                }
                eventChannel.send(TtsEvent.ErrorEvent(TtsException.NavigatorFactoryError(r.value)))
                null
            }
        }
    }

    /**
     * Builds a NativeTtsNavigatorFactory around the engine factory of the local or remote
     * navigator factory, with the book state's title and cover as media metadata. Failures are
     * only logged; no event is sent from here.
     */
    private suspend fun generateNativeTtsNavigator(initLocator: Locator?): TtsNavigator<*, *, *, *>? {
        Logger.d(TAG, "generateNativeTtsNavigator initLocator:$initLocator")
        val isLocalMode = selectedVoice.value is VoiceItem.LocalVoiceItem
        // Title and cover are null when there is no session or no book state.
        val bookState = Reader.getSession()?.bookRepository?.bookStateFlow?.value
        // 这里将本地路径包装为 File Uri。
        val bookCover = bookState?.bookCover?.let { Uri.fromFile(File(it)) }
        val engineFactory = if (isLocalMode) navigatorFactory.engineFactory else remoteNavigatorFactory.engineFactory
        val factory = NativeTtsNavigatorFactory(
            application = BaseApp.getInstance(),
            publication = publication,
            ttsEngineFactory = engineFactory,
            defaultMetadata = MediaMetadata(title = bookState?.title, artworkUri = bookCover),
        )
        val r = factory.createNavigator(
            listener = this,
            initialLocator = initLocator,
            initialPreferences = preferences.editor.value.preferences as AndroidTtsPreferences,
        )
        return when (r) {
            is Try.Success -> r.value
            is Try.Failure -> {
                Logger.e(TAG, "generateNativeTtsNavigator failed: ${r.value.message}")
                null
            }
        }
    }

    /**
     * Tries to reuse the current TTS session by resuming its playback.
     *
     * @return true when reuse is handled.
     */
    internal fun tryReuseSession(): Boolean {
        val navigator = getCurrentNavigator()
        Logger.i(TAG, "PLAY_REUSE session=${navigator != null}, position=${currentLocator.value?.toJSON()}")
        if (navigator == null) return false
        navigator.play()
        // Records the start time with the media service after play is requested.
        mediaService.setStartPlayTime()
        return true
    }

    fun pause() {
        Logger.d(TAG, "pause invoke")
        mediaService.pausePlayback()
    }

    /**
     * Returns null without a navigator, false at the last utterance, and true after asking the
     * navigator to skip.
     */
    fun playNext(): Boolean? {
        val next = getCurrentNavigator()?.hasNextUtterance()
        Logger.i(TAG, "next: textAwareNavigator:${getCurrentNavigator()}, hasNext:$next")
        if (next == true) {
            Logger.i(TAG, "PLAY_RESOLVE next_requested currentPosition=${currentLocator.value?.toJSON()} prepare=${pendingTargetLocator.value?.toJSON()}")
            // Advance only when the navigator reports a next item.
            getCurrentNavigator()?.skipToNextUtterance()
        }
        return next
    }

    fun playPrevious(): Boolean? {
        // Null when there is no navigator. The skip runs only when this is true.
        val hasPrevious = getCurrentNavigator()?.hasPreviousUtterance()
        Logger.d(TAG, "previous: textAwareNavigator:${getCurrentNavigator()}, hasPrevious:$hasPrevious")
        if (hasPrevious == true) {
            Logger.d(TAG, "PLAY_RESOLVE previous_requested currentPosition=${currentLocator.value?.toJSON()} prepare=${pendingTargetLocator.value?.toJSON()}")
            getCurrentNavigator()?.skipToPreviousUtterance()
        }
        return hasPrevious
    }

    /**
     * Zero or negative minutes cancel the timer.
     */
    fun setTimer(minutes: Int) {
        if (minutes > 0) {
            timerManager.startTtsTimer(minutes)
        } else {
            timerManager.stopTtsTimer()
        }
    }

    fun stopPlayback() {
        stopTts(clearSavedTtsProgress = false, keepCompletedState = false)
    }

    /**
     * Navigator callback, handled like a user stop, so saved progress is kept.
     */
    override fun onStopRequested() {
        Logger.d(TAG, "onStopRequested")
        stopPlayback()
    }

    // 停止朗读
    fun stopTts(clearSavedTtsProgress: Boolean, keepCompletedState: Boolean) {
        // keepCompletedState tells a natural end (Completed, autoplay flag kept) from a user stop
        // (Stopped, autoplay flag cleared).
        if (!keepCompletedState) {
            autoPlayEnabled = false
        }
        Logger.i(TAG, "stop tts: clearSavedTtsProgress=$clearSavedTtsProgress, keepCompletedState=$keepCompletedState")
        // Previews are stopped and any in-flight start is cancelled before the chunk controller
        // and the session are closed.
        stopPreviewPlayback(clearMultiRoleState = true)
        playbackJob?.cancel()
        playbackJob = null
        chunkController.close()
        pendingTargetLocator.value = null
        chunkPlaybackState.value = if (keepCompletedState) AvatarState.Completed else AvatarState.Stopped
        Logger.i(TAG, "_ttsPlayStateChange when stop:${chunkPlaybackState.value}")

        mediaService.closeSession()

        // Clearing progress also resets the reader's emitted position to null.
        if (clearSavedTtsProgress) {
            savedLastTtsProgressLocator.value = null
            Reader.emitPosition(null)
        }
    }

    /**
     * Stops what this class holds: the selection observer, the panel use case, the chunk
     * controller, both preview players, the timer and the TextToSpeech engine. It neither closes
     * the media session nor cancels scope.
     */
    fun release() {
        val state = chunkPlaybackState.value
        val sessionTitle = mediaService.session.value?.publication?.metadata?.title
        Logger.i(TAG, "onCleared playState=$state, publication=${publication.metadata.title}, session=$sessionTitle")
        // 取消清理作业
        cleanupJob?.cancel()
        multiRolePanelUseCase.stop()
        chunkController.dispose()
        urlPreviewController.release()
        previewController.stop()
        timerManager.stopTtsTimer()
        textToSpeech?.shutdown()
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
        val resolvedProgress = resolveCurrentTtsUtteranceProgressOrNull() ?: run {
            Logger.i(TAG, "VOICE_RESTART autoPlay=$autoPlay, forceAutoPlayForCurrentSelection=$forceAutoPlayForCurrentSelection, skipped_no_utterance_position")
            return false
        }
        val (resumeLocator, source) = resolvedProgress
        val currentRemoteVoice = selectedVoice.value !is VoiceItem.LocalVoiceItem
        // Example: autoPlay true with a remote voice gives shouldAutoPlay false unless forced;
        // with a local voice, or when forced, it stays true. autoPlay false always gives false.
        val shouldAutoPlay = if (forceAutoPlayForCurrentSelection) autoPlay else autoPlay && !currentRemoteVoice
        Logger.i(TAG, "VOICE_RESTART autoPlay=$autoPlay, forceAutoPlayForCurrentSelection=$forceAutoPlayForCurrentSelection, source=$source, resumeLocator=${resumeLocator.toJSON()}")
        startPlaybackAt(locator = resumeLocator, autoPlay = shouldAutoPlay)
        // The voice is committed again after the restart; startPlaybackAt already committed it
        // before building the navigator.
        commitVoiceSelection()
        Logger.i(TAG, "VOICE_RESTART source=$source currentRemote=$currentRemoteVoice, shouldAutoPlay=$shouldAutoPlay, resumed=true")
        // Wait until the media session is available again. If none ever appears, this call stays
        // suspended.
        mediaService.session.map { it != null }.first { it }
        return true
    }

    /**
     * Resolves the resume locator for TTS playback.
     *
     * @return a pair of resolved locator and log source.
     */
    private suspend fun resolveResumeLocator(fallbackLocator: Locator): Pair<Locator, String> {
        // The caller's locator is used as given, without calibration.
        val resolved = resolveCurrentTtsUtteranceProgressOrNull() ?: Pair(fallbackLocator, "fallbackLocator")
        Logger.i(TAG, "PLAY_RESOLVE source=${resolved.second}, fallback=${fallbackLocator.toJSON()}, resolved=${resolved.first.toJSON()}")
        return resolved
    }

    // Prefers the utterance currently spoken by the navigator, then the saved progress locator
    private suspend fun resolveCurrentTtsUtteranceProgressOrNull(): Pair<Locator, String>? {
        // The live navigator's utterance wins over saved progress, and each is calibrated. The
        // saved locator is tried only when the live one is absent or cannot be mapped.
        val currentUtterance = getCurrentNavigator()?.location?.value?.utteranceLocator
        val saved = savedLastTtsProgressLocator.value
        val resolved = currentUtterance?.let { calibrateResumeLocator(it, "currentUtterance") }
            ?: saved?.let { calibrateResumeLocator(it, "savedLastTtsProgressLocator") }
        Logger.d(
            TAG,
            "PLAY_RESOLVE current_tts_utterance source=" + resolved?.second + ", currentUtterance=" +
                currentUtterance?.toJSON() + ", saved=" + saved?.toJSON() + ", resolved=" +
                resolved?.first?.toJSON(),
        )
        return resolved
    }

    /**
     * Maps a saved locator onto the publication. Native chapter locators are trusted as they are;
     * otherwise the locator is located in the publication, falling back to its total progression.
     */
    private suspend fun calibrateResumeLocator(locator: Locator, source: String): Pair<Locator, String>? {
        val normalizedLocator = normalizeResumeLocator(locator)
        val nativeChapterIndex =
            (normalizedLocator.locations.otherLocations["nativeChapterIndex"] as? Number)?.toInt()
        val nativeChapterStartPos =
            (normalizedLocator.locations.otherLocations["nativeChapterStartPos"] as? Number)?.toInt()
        // Native chapter positions skip publication lookup only in the native reader and when both
        // the chapter index and the start position are present and non-negative.
        if (isNativeReader && nativeChapterIndex != null && nativeChapterIndex >= 0 &&
            nativeChapterStartPos != null && nativeChapterStartPos >= 0
        ) {
            return normalizedLocator to source
        }

        // A successful locate wins; otherwise the totalProgression fallback below is tried.
        val located = publication.locate(normalizedLocator)
        if (located != null) {
            return located to source
        }

        // Example: a saved locator with an href the publication does not resolve and
        // totalProgression 0.4 is remapped through locateProgression(0.4) and reported as
        // savedLastTtsProgressLocator.totalProgression.
        val calibrated = normalizedLocator.locations.totalProgression?.let { totalProgression ->
            publication.locateProgression(totalProgression)
        }
        if (calibrated != null) {
            Logger.w(TAG, "PLAY_RESOLVE source=$source invalid_locator_href=${locator.href} fallback=totalProgression calibrated=${calibrated.toJSON()}")
            // Only the saved-progress source writes back, so a later resume does not map the
            // invalid href again.
            if (source == "savedLastTtsProgressLocator") {
                savedLastTtsProgressLocator.value = calibrated
            }
            // The ".totalProgression" suffix tells callers the position was approximated.
            return calibrated to "$source.totalProgression"
        }

        Logger.w(TAG, "PLAY_RESOLVE source=$source invalid_locator_href=${locator.href} fallback=no_valid_mapping")
        // An unmappable saved locator is dropped, so the next resume does not try it again.
        if (source == "savedLastTtsProgressLocator") {
            savedLastTtsProgressLocator.value = null
        }
        return null
    }

    /**
     * Generic type arguments are erased at run time, so this cast accepts any TtsNavigator and
     * does not check its type arguments.
     */
    @Suppress("UNCHECKED_CAST")
    private val MediaService.Session.androidTtsNavigator: TtsNavigator<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>?
        get() = navigator as? TtsNavigator<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>

    /**
     * Used for preference submission and for the editor's voice list; null when there is no
     * session or its navigator is not a TtsNavigator.
     */
    private fun currentNavigator(): TtsNavigator<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>? =
        mediaService.session.value?.androidTtsNavigator

    /**
     * Text-aware view of a session's navigator, used for utterance skips, reuse and resume
     * positions.
     */
    internal fun getNavigatorForSession(session: MediaService.Session): TextAwareMediaNavigator<*, *, *>? =
        session.navigator as? TextAwareMediaNavigator<*, *, *>

    internal fun getCurrentNavigator(): TextAwareMediaNavigator<*, *, *>? =
        mediaService.session.value?.let { getNavigatorForSession(it) }

    /**
     * Reads the current playback speed from the TTS preferences editor.
     */
    private fun currentPlaybackSpeed(): Double? = currentTtsState()?.speed?.value

    /**
     * Null whenever the editor is not a LocalTtsPreferencesEditor, which makes
     * currentPlaybackSpeed null as well.
     */
    private fun currentTtsState(): LocalTtsPreferencesEditor? =
        preferences.editor.value as? LocalTtsPreferencesEditor

    /**
     * Each call builds a new view model; this class itself reads one through lazyPreferences.
     */
    fun createPreferencesViewModel(): UserPreferencesViewModel<AndroidTtsSettings, AndroidTtsPreferences> =
        UserPreferencesViewModel(scope, preferencesManager) { prefs -> createLocalEditor(this, prefs) }

    /**
     * Writes the selected voice into the TTS preferences and commits them.
     */
    private fun commitVoiceSelection() {
        // Nothing is committed when no voice is selected, when the selection is not a
        // BaseVoiceItem, or when the editor is not the local editor. Local and remote voice ids
        // are written the same way.
        val voice = selectedVoice.value
        if (voice is VoiceItem.BaseVoiceItem) {
            val voiceId = voice.voiceId
            val editor = preferences.editor.value
            if (editor is LocalTtsPreferencesEditor) {
                editor.voice.set(AndroidTtsEngine.Voice.Id(voiceId))
                preferences.commit()
                Logger.i(TAG, "commit tts voice:$voiceId")
                Logger.i(TAG, "commit tts speed:${editor.speed.value}")
                Logger.i(TAG, "commit tts editor voice:${editor.voice.value}")
            }
        }
    }

    /**
     * A preview forces REMOTE_CHUNK before anything else. Otherwise the selector decides from the
     * plan selection, the voice kind and the two Reader switches.
     */
    private fun resolvePlaybackMode(): TtsPlaybackMode {
        if (isPreviewActive()) {
            return TtsPlaybackMode.REMOTE_CHUNK
        }
        // Anything other than a local voice, including no selection, counts as remote.
        val isRemoteVoice = selectedVoice.value !is VoiceItem.LocalVoiceItem
        return playbackModeSelector.selectPlaybackMode(
            panelState.value is TtsSelection.Plan,
            isRemoteVoice,
            Reader.isRemoteChunkEnabled(),
            Reader.isRemoteStreamEnabled(),
        )
    }

    internal val currentPlaybackMode: TtsPlaybackMode get() = resolvePlaybackMode()

    private fun resolveChunkFeedMode(): ChunkFeedMode {
        // A chosen multi-role plan feeds SSML (the plan's voices per role); one voice feeds plain text.
        return if (isMultiRoleSelectionActive()) ChunkFeedMode.SSML else ChunkFeedMode.PLAIN
    }

    internal fun isEmotionEnhancementEnabled(uiState: EmotionEnhancementState): Boolean {
        return uiState is EmotionEnhancementState.Ready && uiState.isEnabled
    }

    /**
     * Saves the choice and shows a toast. When playback was active it restarts the session at the
     * current utterance, so the new setting is used from there on.
     */
    fun onEmotionEnhancementChanged(enabled: Boolean) {
        Logger.i(TAG, "onEmotionEnhancementChanged enabled=$enabled")
        scope.launch {
            // Loading and Paused count as playing here. The restart forces autoplay, so even a
            // remote voice resumes.
            val wasPlaying = isPlaying() || isPaused() || chunkPlaybackState.value == AvatarState.Paused
            ReaderPreference.saveEmotionEnhancementEnabled(enabled)
            ToastUtils.showShort(
                if (enabled) R.string.str_emotion_enhancement_dialogue_enabled else R.string.str_emotion_enhancement_dialogue_disabled
            )
            if (wasPlaying) {
                restartSession(autoPlay = true, forceAutoPlayForCurrentSelection = true)
            }
        }
    }

    /**
     * Maps navigator errors to events. Errors that are neither content nor engine errors return
     * without sending anything.
     */
    private fun onPlaybackError(error: TtsNavigator.Error) {
        // LanguageMissingData becomes a LanguageEvent carrying the missing language, not an
        // ErrorEvent.
        val e = when (error) {
            is TtsNavigator.Error.ContentError -> TtsEvent.ErrorEvent(TtsException.NavigatorError(error))

            is TtsNavigator.Error.EngineError<*> -> {
                val event = when (val cause = error.cause) {
                    is AndroidTtsEngine.Error.LanguageMissingData -> TtsEvent.LanguageEvent(cause.language)
                    is AndroidTtsEngine.Error.Network -> TtsEvent.ErrorEvent(TtsException.EngineException.EngineSessionError(cause))
                    is RemoteTtsError.ClientError -> TtsEvent.ErrorEvent(TtsException.RemoteTtsException.RemoteTtsRequestError(cause))
                    is RemoteTtsError.ServerError -> TtsEvent.ErrorEvent(TtsException.RemoteTtsException.RemoteTtsServerError(cause))
                    else -> TtsEvent.ErrorEvent(TtsException.EngineException.EngineError(cause as AndroidTtsEngine.Error))
                }
                Logger.e(TAG, "Error type: $error")
                event
            }

            else -> return
        }
        // Sent from a coroutine because send suspends when the buffer is full.
        scope.launch { eventChannel.send(e) }
    }

    // ---- locale ----

    private fun getSystemLocale(): Locale = ReaderFormatUtils.systemLocale()

    private fun getPreferredLocale(): Locale? = ReaderPreference.getPreferredTtsLocale()

    private fun normalizeLocale(locale: Locale): Locale = LocaleUtils.normalize(locale)

    // Falls back to the publication's locale when no locale has been selected
    private fun selectedLocale(): Locale? = locale.value ?: ReaderFormatUtils.publicationLocale(publication)

    /**
     * Marks the locale as chosen by the user, so later voice-list loads stop picking one. The
     * change then reaches LocaleChangeCollector, which skips only the initial value.
     */
    fun setLocale(selectedLocale: Locale?) {
        localeApplied = true
        localeState.value = selectedLocale
    }

    /**
     * Falls back to English when no locale is set; engine exceptions are logged and ignored.
     */
    private fun initTtsDefaultLanguage() {
        val language = locale.value ?: Locale.ENGLISH
        try {
            textToSpeech?.setLanguage(language)
        } catch (e: Exception) {
            Logger.d(TAG, "initTtsDefaultLanguage:setLanguage error!", e)
        }
    }

    // Re-filters both voice lists for the current locale.
    internal fun reapplyLocale() {
        filterVoices()
    }

    /**
     * Recomputes systemVoicesFlow and remoteVoices from the full lists; voiceListState then
     * updates from both.
     */
    fun filterVoices() {
        filterVoicesByLocale(locale.value)
        filterRemoteVoices(locale.value)
    }

    /**
     * Runs on every groupRemoteVoices call until setLocale is used, so both the cached list and
     * the server list can set the locale. An empty list changes nothing.
     */
    private fun applyInitialLocale(supportedLocales: List<Locale>) {
        if (!localeApplied && supportedLocales.isNotEmpty()) {
            val locale = resolveSupportedLocale(supportedLocales)
            localeState.value = locale
            try {
                textToSpeech?.setLanguage(locale)
            } catch (e: Exception) {
                Logger.e(TAG, "applyInitialSelectedLocale:setLanguage error!", e)
            }
        }
    }

    private fun resolveSupportedLocale(supportedLocales: List<Locale>): Locale = resolveDefaultLocale(supportedLocales)

    internal fun pickLocale(supportedLocales: List<Locale>): Locale? = locale.value ?: resolveSupportedLocale(supportedLocales)

    internal fun languagesFromVoices(voices: List<VoiceItem>): List<Locale> = collectLocales(voices)

    /**
     * Order: the saved preferred locale if its language has voices, then the system locale, then
     * English. Example: preferred fr with no French voices and system de with German voices gives
     * de, normalized.
     */
    private fun resolveDefaultLocale(supportedLocales: List<Locale>): Locale {
        val preferredLocale = getPreferredLocale()
        val systemLocale = getSystemLocale()
        return if (preferredLocale != null && isLanguageSupported(preferredLocale, supportedLocales)) {
            normalizeLocale(preferredLocale)
        } else if (isLanguageSupported(systemLocale, supportedLocales)) {
            normalizeLocale(systemLocale)
        } else {
            Locale.ENGLISH
        }
    }

    /**
     * Compares language codes only, ignoring case; a null, blank or und language is never
     * supported.
     */
    private fun isLanguageSupported(targetLocale: Locale?, supportedLocales: List<Locale>): Boolean {
        val requestedLanguage = targetLocale?.language
            ?.takeIf { it.isNotBlank() && !it.equals("und", ignoreCase = true) }
            ?: return false
        return supportedLocales.any { it.language.equals(requestedLanguage, ignoreCase = true) }
    }

    private fun collectLocales(voiceListByLanguage: List<VoiceItem>): List<Locale> {
        return voiceListByLanguage.mapNotNull { (it as? VoiceItem.BaseVoiceItem)?.locale }
    }

    /**
     * Drops the first language from the fixed order without renumbering, since callers already
     * sort that language ahead of all others. Languages outside these twelve get no priority.
     */
    private fun buildLanguagePriorities(firstLanguage: String): Map<String, Int> {
        val fixedLangOrder = mapOf(
            "en" to 1, "zh" to 2, "hi" to 3, "es" to 4, "ar" to 5, "fr" to 6,
            "pt" to 7, "ru" to 8, "ja" to 9, "de" to 10, "ko" to 11, "it" to 12,
        )
        return fixedLangOrder.filter { it.key != firstLanguage }
    }

    /**
     * Only publications that expose the OCR language service start this watch.
     */
    private fun observePdfOcrLanguage() {
        val service = publication.findService(PdfOcrLanguageService::class) ?: return
        scope.launch { observePdfOcrLanguage(service) }
    }

    internal fun resolveLocale(locale: Locale): Locale = normalizeLocale(locale)

    // ---- voices ----

    private fun initTts() {
        // The engine binds asynchronously; onTtsInit runs once it has finished, and its status
        // value is not checked.
        try {
            textToSpeech = TextToSpeech(BaseApp.getInstance(), ::onTtsInit)
        } catch (e: Exception) {
            Logger.e(TAG, "initTts:exception", e)
        }
    }

    /**
     * Called when the system TTS engine has finished initialising.
     */
    private fun onTtsInit(status: Int) {
        // The language is set before the voice list is read, and the list is filtered right after
        // it is built.
        initTtsDefaultLanguage()
        initAndroidTtsVoiceList()
        filterVoicesByLocale(locale.value)
        resetUiState()
    }

    /**
     * Builds the local voice list grouped by language, with a label item before each language's voices.
     */
    private fun initAndroidTtsVoiceList() {
        // A null engine gives an empty set, so the list ends up empty.
        val voices = textToSpeech?.voices ?: emptySet()
        Logger.d(TAG, "engine:" + textToSpeech?.engines + " voices:" + voices)

        val duplicatedNames = voices.groupBy { it.name }.filter { it.value.size > 1 }
        if (duplicatedNames.isNotEmpty()) {
            val duplicatedLocales = duplicatedNames.mapValues { entry -> entry.value.map { it.locale.toLanguageTag() } }
            Logger.w(TAG, "initAndroidTtsVoiceList duplicated system voice names: $duplicatedLocales")
        }

        val list = ArrayList<VoiceItem>()
        val voicesByLanguage = voices.groupBy { it.locale.language }
        // Without a chosen locale, the default is resolved from the engine's own languages.
        val language = locale.value?.language
            ?: resolveDefaultLocale(voicesByLanguage.keys.map { Locale(it) }).language
        val languagePriorities = buildLanguagePriorities(language)

        // The current language sorts first, then by priority, then by display name; languages with
        // no priority get Int.MAX_VALUE and sort after every prioritized one.
        val sortedEntries = voicesByLanguage.entries.sortedWith(
            compareBy<Map.Entry<String, List<Voice>>>(
                { entry -> if (entry.key == language) 0 else 1 },
                { entry -> languagePriorities[entry.key] ?: Int.MAX_VALUE },
                { entry -> Locale(entry.key).displayLanguage },
            ),
        )
        // Each language group gets a LangLabelItem ahead of it. Example: language en with voices
        // in ja, en, sw and fr gives the order en, fr, ja, sw.
        for ((key, languageVoices) in sortedEntries) {
            list.add(VoiceItem.LangLabelItem(Locale(key)))
            for (voice in languageVoices) {
                // voiceIdOf receives the full voice set along with each voice.
                val voiceId = AndroidTtsEngine.voiceIdOf(voice, voices)
                list.add(VoiceItem.LocalVoiceItem(voice, voiceId))
            }
        }

        // Each label is followed by at least one voice, so hasVoices is true exactly when the
        // engine reported voices.
        ttsStateFlow.value = ttsStateFlow.value.copy(hasVoices = list.isNotEmpty())
        voiceItems.value = list
    }

    // Keeps only local voices of the selected language; with no language the full list is kept.
    private fun filterVoicesByLocale(selectedLocale: Locale?) {
        val voices = voiceItems.value
        systemVoicesFlow.value = if (selectedLocale != null) {
            // Only the language code is compared, so zh-CN and zh-TW voices both pass for
            // Locale.SIMPLIFIED_CHINESE.
            voices.filter { it is VoiceItem.BaseVoiceItem && it.locale.language == selectedLocale.language }
        } else {
            voices
        }
    }

    /**
     * Matching goes through LocaleMatcher.matches, whereas local voices compare language codes
     * only.
     */
    private fun filterRemoteVoices(selectedLocale: Locale?) {
        val remoteAllVoices = allVoices.value
        val filteredVoices = if (selectedLocale != null) {
            remoteAllVoices.filterIsInstance<VoiceItem.BaseVoiceItem>()
                .filter { LocaleMatcher.matches(selectedLocale, it.locale) }
        } else {
            remoteAllVoices
        }
        Logger.d(TAG, "filtered remote list:$filteredVoices")
        remoteVoices.value = filteredVoices
    }

    private fun startRemoteVoiceListInitialization() {
        if (!completionPending.compareAndSet(false, true)) {
            Logger.d(TAG, "remote voice list initialization already started")
            return
        }
        scope.launch {
            Logger.d(TAG, "start remote voice list initialization independent from Android TTS")
            initRemoteVoiceList()
        }
    }

    /**
     * Initializes remote voice list from preference and server.
     */
    private suspend fun initRemoteVoiceList() {
        // The cached list is shown first, and a successful server answer then replaces it.
        ReaderPreference.getRemoteVoiceList().also {
            Logger.i(TAG, "get remote voice list from preference")
            groupRemoteVoices(it)
        }

        // Any result other than success keeps the cached list, and every case ends by marking the
        // remote list as loaded.
        when (val server = ReaderRepository.getRemoteVoiceFromServerNew()) {
            Result.Idle -> Logger.w(TAG, "get remote voice list from server idle")
            is Result.Success -> {
                Logger.i(TAG, "get remote voice list from server")
                groupRemoteVoices(server.data)
            }
            is Result.EmptyData -> Logger.w(TAG, "get remote voice list from server empty:${server.msg}")
            is Result.Error -> Logger.w(TAG, "get remote voice list from server failed:${server.exception.message}")
            is Result.Failed -> Logger.w(TAG, "get remote voice list from server failed:${server.errorCode}, ${server.errorMsg}")
        }
        remoteUiState.value = remoteUiState.value.copy(hasVoices = allVoices.value.isNotEmpty(), isLoadComplete = true)
    }

    /**
     * Rebuilds allVoices from scratch on each call, grouping by onlyLang. It does not update
     * remoteVoices itself; filterVoices does that.
     */
    private fun groupRemoteVoices(remoteVoices: List<RemoteVoice>) {
        // May set the locale first, and the sort below reads that locale.
        applyInitialLocale(remoteVoices.map { it.locale })
        val result = mutableListOf<VoiceItem>()
        val locToVoices = remoteVoices.groupBy { it.onlyLang }
        val deviceLang = locale.value?.language ?: Locale.ENGLISH.language
        val languagePriorities = buildLanguagePriorities(deviceLang)
        // Current language first, then the fixed language priority, then alphabetical. For
        // example, with device language "fr" and voice keys am, de, en, fr and sw, the order is
        // fr, en, de, am, sw.
        val orderedEntries = locToVoices.entries.sortedWith(
            compareBy(
                { if (it.key.equals(deviceLang, ignoreCase = true)) 0 else 1 },
                { languagePriorities[it.key] ?: Int.MAX_VALUE },
                { it.key }
            ),
        )
        for ((locKey, voices) in orderedEntries) {
            result.add(VoiceItem.LangLabelItem(Locale(locKey)))
            result.addAll(voices.map { VoiceItem.RemoteVoiceItem(it) })
        }
        allVoices.value = result
        Logger.d(TAG, "all remote voice list:$result")
    }

    /**
     * Example: four matching voices and three en-US voices give the four matches followed by the
     * first two en-US voices.
     */
    internal fun buildRecommendedVoices(allRemoteVoice: List<VoiceItem>): List<VoiceItem> {
        val preferredLocale = resolveSupportedLocale(collectLocales(allRemoteVoice))
        Logger.d(TAG, "generateRecommendVoiceList:$allRemoteVoice, preferredLocale:$preferredLocale")
        val matchedVoices = allRemoteVoice.filter {
            it is VoiceItem.BaseVoiceItem && LocaleMatcher.matches(it.locale, preferredLocale)
        }.take(6)
        if (matchedVoices.size >= 6) {
            return matchedVoices
        }
        // The fallback fills only the remaining slots, so the list never exceeds six. Matched
        // voices always come first.
        val englishFallback = allRemoteVoice.filter {
            it is VoiceItem.BaseVoiceItem &&
                it.locale.language.equals("en", ignoreCase = true) &&
                it.locale.country.equals("US", ignoreCase = true)
        }.take(6 - matchedVoices.size)
        return matchedVoices + englishFallback
    }

    /**
     * Three passes, in order: an exact voiceId on any base voice, a local voice whose engine name
     * equals the id, then a local voice whose name followed by a pipe appears in the id. The first
     * hit wins, and null means none matched.
     */
    internal fun findVoiceItem(
        voiceItems: List<VoiceItem>,
        voiceId: String,
        source: String
    ): VoiceItem.BaseVoiceItem? {
        voiceItems.filterIsInstance<VoiceItem.BaseVoiceItem>()
            .firstOrNull { it.voiceId == voiceId }
            ?.let { return it }

        val localItems = voiceItems.filterIsInstance<VoiceItem.LocalVoiceItem>()
        localItems.firstOrNull { it.localVoice.name == voiceId }?.let { localVoice ->
            Logger.w(TAG, "currentSelectedVoiceChange $source restored legacy local voice name=$voiceId")
            return localVoice
        }
        localItems.firstOrNull { voiceId.contains("${it.localVoice.name}|") }?.let { localVoice ->
            Logger.w(TAG, "currentSelectedVoiceChange $source downgraded unavailable local voice id=$voiceId to name=${localVoice.localVoice.name}")
            return localVoice
        }
        return null
    }

    /**
     * Applies a server-side voice choice unless the book's saved update time is newer. The saved
     * time is read with runBlocking on the calling thread, and an unreadable or non-numeric value
     * counts as 0. Even when no matching voice is found, the voice id and time are still saved for
     * the book.
     */
    fun updateCurrentVoiceFromServer(voiceId: String, updateTime: Long) {
        val currentVoice = allVoiceList.value.find { it is VoiceItem.BaseVoiceItem && it.voiceId == voiceId }
        val bookFilePath = bookFilePath
        if (bookFilePath != null) {
            val localUpdateTime = runCatching { runBlocking { ReaderPreference.getBookVoiceUpdateTime(bookFilePath) }.toLong() }.getOrNull() ?: 0L
            // Only a strictly older server time is skipped.
            if (updateTime < localUpdateTime) {
                Logger.i(TAG, "updateCurrentVoiceFromServer: updateTime=$updateTime is older than localUpdateTime=$localUpdateTime, skip update")
                return
            }
        }
        Logger.i(TAG, "updateCurrentVoiceFromServer setSelectedVoice:$currentVoice, bookFilePath:$bookFilePath allVoiceList.size=${allVoiceList.value.size}")
        if (currentVoice == null) {
            Logger.i(TAG, "updateCurrentVoiceFromServer: not found matching voice for voiceId=$voiceId, skip update")
        } else {
            selectedVoiceFlow.value = currentVoice
        }
        bookFilePath?.let { filePath ->
            scope.launch { saveUpdatedVoice(voiceId, filePath, updateTime) }
        }
    }

    /**
     * Records a Clear command before clearing the plan, so the selection observer expects no plan
     * once the server reflects the change.
     */
    fun onSelectSingleVoice(voice: VoiceItem.BaseVoiceItem) {
        val hadMultiRoleSelection = multiRolePlan.value != null || isMultiRoleSelectionActive()
        if (hadMultiRoleSelection) {
            pendingPlanCommand.value = PlanCommand.Clear
            clearSelectedPlan()
        }
        setSelectedVoice(voice)
        // The server-side choice is reset with type NONE and an empty plan id only when a
        // multi-role choice existed.
        if (hadMultiRoleSelection) {
            syncMultiRoleSelectionAsync(
                currentBookId = bookId,
                planType = MultiRolePlanType.NONE,
                planId = "",
                failureLog = "onSelectSingleVoice clear multi role selection failed:"
            )
        }
    }

    /**
     * Saves the voice for the book, stops the previews without touching multi-role state, and
     * restarts playback with the new voice inside playbackJob.
     */
    fun setSelectedVoice(voice: VoiceItem.BaseVoiceItem) {
        selectedVoiceFlow.value = voice
        Logger.d(TAG, "currentSelectedVoiceChange setSelectedVoice:${selectedVoiceFlow.value}, bookFilePath=$bookFilePath")
        val path = bookFilePath
        if (path != null) {
            val voiceId = voice.voiceId
            scope.launch { ReaderPreference.saveBookVoice(path, voiceId) }
        }
        // Example: a second switch made while the first restart is still running sees lastAutoPlay
        // true and keeps autoplay, even if playback has not resumed yet.
        val autoPlay = lastAutoPlay || isPlaying() || isPaused()
        Logger.i(TAG, "setSelectedVoice voiceId=${voice.voiceId}, autoPlay=$autoPlay")
        stopPreviewPlayback(clearMultiRoleState = false)
        // Restored after the stop so the next voice switch sees the autoplay choice made here.
        lastAutoPlay = autoPlay
        playbackJob = scope.launch {
            restartSelectedVoice(voice, autoPlay)
            lastAutoPlay = false
        }
    }

    // Restarts the session for the newly selected voice.
    internal suspend fun reloadForVoiceSwitch(autoPlay: Boolean) {
        restartSession(autoPlay, forceAutoPlayForCurrentSelection = true)
    }

    /**
     * One cached flow per voice id. The single-voice preview flag, the multi-role preview flag and
     * the selection decide through isVoicePlaying whether this voice shows as playing.
     */
    override fun getPlayState(voiceItem: VoiceItem): StateFlow<Boolean> {
        val voiceId = (voiceItem as? VoiceItem.BaseVoiceItem)?.voiceId.orEmpty()
        return downloadStates.getOrPut(voiceId) {
            combine(previewPlaying, avatarPlayingFlow, panelState) { playing, mediaPlaying, selection ->
                isVoicePlaying(voiceId, if (playing) PlayerState.Playing else PlayerState.Idle, mediaPlaying, selection)
            }.stateIn(scope, SharingStarted.Eagerly, false)
        }
    }

    override fun getProgress(voiceItem: VoiceItem): StateFlow<Float> {
        val voiceId = (voiceItem as? VoiceItem.BaseVoiceItem)?.voiceId.orEmpty()
        return progressStates.getOrPut(voiceId) {
            combine(previewPlaying, avatarPlayingFlow, previewProgress, panelState) { playing, mediaPlaying, progress, selection ->
                voiceProgress(voiceId, if (playing) PlayerState.Playing else PlayerState.Idle, mediaPlaying, progress, selection)
            }.stateIn(scope, SharingStarted.Eagerly, 0f)
        }
    }

    // ---- multi-role ----

    fun onVoicePanelEvent(event: MultiRolePanelEvent) {
        Logger.d(TAG, "onVoicePanelEvent: event=${event::class.simpleName}")
        // Events not listed here are ignored.
        when (event) {
            MultiRolePanelEvent.Shown -> onVoicePanelShown()
            MultiRolePanelEvent.Dismissed -> onVoicePanelDismissed()
            MultiRolePanelEvent.EnableClick -> onEnableMultiRoleClick(isRetry = false)
            MultiRolePanelEvent.RetryClick -> onRetryMultiRoleClick()
            is MultiRolePanelEvent.SelectPlan -> onSelectMultiRolePlan(event.planType, event.planId)
            else -> Unit
        }
    }

    fun onVoicePanelShown() {
        Logger.i(TAG, "onVoicePanelShown: bookId=$bookId")
        multiRolePanelUseCase.setPanelVisible(true)
    }

    fun onVoicePanelDismissed() {
        Logger.i(TAG, "onVoicePanelDismissed: stop panel-visible polling")
        multiRolePanelUseCase.setPanelVisible(false)
    }

    /**
     * prepare runs at once, then the position lookup suspends. With no usable position the panel
     * is dismissed with a toast instead of being enabled.
     */
    fun onEnableMultiRoleClick(isRetry: Boolean) {
        Logger.w(TAG, "onEnableMultiRoleClick: isRetry=$isRetry, bookId=$bookId")
        multiRolePanelUseCase.prepare()
        scope.launch {
            val startPosition = resolveMultiRoleEnableContext()
            if (startPosition == null) {
                Logger.e(TAG, "onEnableMultiRoleClick ignored: startPosition is null")
                ToastUtils.showShort(R.string.str_multi_role_no_text_detected)
                multiRolePanelUseCase.dismiss()
                return@launch
            }
            Logger.i(TAG, "onEnableMultiRoleClick event=${if (isRetry) "retry" else "enable"} bookId=$bookId, language=${startPosition.language}, position=${startPosition.position}")
            // The request carries the preferred or system language as the text language and,
            // separately, the TTS locale's language, which may be null.
            multiRolePanelUseCase.enable(
                MultiRoleVoicePanelUseCase.EnableRequest(bookId, startPosition.language, startPosition.position, locale.value?.language)
            )
        }
    }

    /**
     * A retry first asks the use case to refresh plans; only when it declines is the full enable
     * flow run again.
     */
    private fun onRetryMultiRoleClick() {
        if (multiRolePanelUseCase.retryRefreshPlans(bookId)) {
            Logger.i(TAG, "onRetryMultiRoleClick: retry refresh plans, bookId=$bookId")
            return
        }
        onEnableMultiRoleClick(isRetry = true)
    }

    suspend fun loadMultiRoleEnableContext(): MultiRoleEnableContext? = resolveMultiRoleEnableContext()

    /**
     * Picks the reading position for multi-role playback: the current locator if it maps to a
     * position, else the last saved one.
     */
    private suspend fun resolveMultiRoleEnableContext(): MultiRoleEnableContext? {
        // The TTS position wins over the page locator shown by the reader.
        var locator: Locator? = currentLocator.value ?: readerLocator.value
        // A blank or missing CFI makes the current locator unusable, so the last saved locator is
        // tried instead.
        if (publication.getPositionCfi(locator).isNullOrBlank()) {
            locator = savedLastTtsProgressLocator.value
        }
        val position = publication.getPositionCfi(locator)
        if (!position.isNullOrBlank()) {
            // The language sent is the saved TTS preference or the system language, not the
            // playback locale.
            val language = getPreferredLocale()?.language ?: getSystemLocale().language
            return MultiRoleEnableContext(language, position)
        }
        return null
    }

    /**
     * Order: record the pending Select, update the local summary, start its preview, then sync
     * with the server. The preview gets the summary read right after the update, so a plan missing
     * from panel state previews as null and clears the preview.
     */
    fun onSelectMultiRolePlan(planType: MultiRolePlanType, planId: String) {
        Logger.i(TAG, "onSelectMultiRolePlan: bookId=$bookId, planType=$planType, planId=$planId")
        pendingPlanCommand.value = PlanCommand.Select(planType = planType, planId = planId)
        refreshPlanSummary(planType = planType, planId = planId)
        val selectedSummary = multiRolePlan.value
        scope.launch { playMultiRolePlanPreview(selectedSummary) }
        syncMultiRoleSelectionAsync(bookId, planType, planId, "onSelectMultiRolePlan sync failed:")
    }

    fun planSummaryOf(planType: MultiRolePlanType, planId: String): MultiRoleVoicePlanSummary? =
        findPlanSummary(planType, planId)

    private fun refreshPlanSummary(planType: MultiRolePlanType, planId: String) {
        selectedMultiRolePlanState.value = findPlanSummary(planType, planId)
    }

    /**
     * ROLES and NONE never give a summary, so selecting them leaves multiRolePlan null; SMART
     * matches only the single smart plan by id.
     */
    private fun findPlanSummary(planType: MultiRolePlanType, planId: String): MultiRoleVoicePlanSummary? {
        val value = multiRolePanelState.value
        return when (planType) {
            MultiRolePlanType.ROLES, MultiRolePlanType.NONE -> null
            MultiRolePlanType.SMART -> value.smartPlan?.takeIf { it.planId == planId }
            MultiRolePlanType.CUSTOM -> value.customPlans.firstOrNull { it.planId == planId }
        }
    }

    private fun clearSelectedPlan() {
        selectedMultiRolePlanState.value = null
    }

    /**
     * Runs without waiting. Failures are only logged, and the local selection is not rolled back.
     */
    private fun syncMultiRoleSelectionAsync(
        currentBookId: String,
        planType: MultiRolePlanType,
        planId: String,
        failureLog: String,
    ) {
        scope.launch {
            val result = multiRolePanelUseCase.syncSelection(currentBookId, planType, planId)
            if (result !is Result.Success) {
                Logger.w(TAG, "$failureLog bookId=$currentBookId, result=$result")
            }
        }
    }

    internal fun toPlanSummary(plans: MultiRoleVoicePlans): MultiRoleVoicePlanSummary? =
        plans.selectedPlanSummary()

    // Whether the pending plan command and the observed plan still disagree.
    internal fun isPlanSyncStale(pendingSync: PlanCommand?, observedPlan: MultiRoleVoicePlanSummary?): Boolean {
        if (pendingSync == null) return false
        // Example: a pending Select(SMART, a) against an observed CUSTOM plan a is stale; a
        // pending Clear against any observed plan is stale; no pending command is never stale.
        return when (pendingSync) {
            is PlanCommand.Select -> observedPlan == null ||
                observedPlan.planType != pendingSync.planType ||
                observedPlan.planId != pendingSync.planId
            else -> observedPlan != null
        }
    }

    // Whether the observed plan already reflects the pending plan change.
    internal fun isPlanSyncObserved(pendingSync: PlanCommand, observedPlan: MultiRoleVoicePlanSummary?): Boolean =
        when (pendingSync) {
            is PlanCommand.Select -> observedPlan?.planType == pendingSync.planType && observedPlan?.planId == pendingSync.planId
            // A clear counts as synced once no plan is observed.
            else -> observedPlan == null
        }

    /**
     * stopPreview true also stops both preview players; false only resets the multi-role preview
     * flags.
     */
    internal fun clearMultiRoleState(stopPreview: Boolean) {
        if (stopPreview) stopPreviewPlayback(clearMultiRoleState = true) else clearMultiRolePreview()
    }

    override fun getMultiRolePlanPlayState(planId: String): StateFlow<Boolean> {
        // One flow is cached per plan id, so repeated calls share it.
        return planPlayStateById.getOrPut(planId) {
            combine(pendingPlanId, avatarPlayingFlow) { pendingId, isPlaying ->
                isPlanPlaying(planId, pendingId, isPlaying)
            }.stateIn(scope, SharingStarted.Eagerly, false)
        }
    }

    /**
     * Playing here means chunk playback is Playing; every other avatar state is passed as Idle.
     */
    override fun getMultiRolePlanProgress(planId: String): StateFlow<Float> {
        return planProgressById.getOrPut(planId) {
            combine(pendingPlanId, avatarPlayingFlow, avatarAnimationSpeedFlow, chunkPlaybackState, panelState) {
                    pendingId, isPlaying, progress, state, selection ->
                val playerState = if (state == AvatarState.Playing) PlayerState.Playing else PlayerState.Idle
                multiRolePlanProgress(planId, pendingId, isPlaying, progress, playerState, selection)
            }.stateIn(scope, SharingStarted.Eagerly, 0f)
        }
    }

    // ---- previews ----

    private suspend fun playMultiRolePlanPreview(plan: MultiRoleVoicePlanSummary?) {
        // A null plan, no usable scripts or a blank model number each clear the preview and return
        // without touching playback.
        if (plan == null) {
            Logger.w(TAG, "playMultiRolePlanPreview skipped: selected plan is null")
            clearMultiRolePreview()
            return
        }
        // A script is kept only when it has a non-blank voiceEngine and non-blank text.
        val scripts = plan.previewScripts.filter { script ->
            val voiceEngine = script.voiceEngine
            voiceEngine != null && voiceEngine.isNotBlank() && script.text.isNotBlank()
        }
        if (scripts.isEmpty()) {
            Logger.w(TAG, "playMultiRolePlanPreview skipped: no valid preview scripts")
            clearMultiRolePreview()
            return
        }
        // autoPlay is read before stopPreviewPlayback() runs and written back after it, so the
        // value captured here is the one kept for this preview.
        val autoPlay = resumePlaybackAfterPreview || isPlaying() || isPaused()
        Logger.i(TAG, "playMultiRolePlanPreview begin planId=${plan.planId}, autoPlay=$autoPlay, scripts=${scripts.size}")
        stopPreviewPlayback(clearMultiRoleState = false)
        resumePlaybackAfterPreview = autoPlay
        val completion = CompletableDeferred<Unit>()
        // Uses the TTS locale, then the publication locale, then the system language.
        val language = selectedLocale()?.language ?: getSystemLocale().language
        // The plan's SSML fallback wins, then the first kept script's voiceEngine.
        val modelNumber = plan.resolveSsmlFallbackModelNumber() ?: scripts.firstOrNull()?.voiceEngine ?: ""
        if (modelNumber.isBlank()) {
            Logger.w(TAG, "playMultiRolePlanPreview skipped: modelNumber is blank")
            clearMultiRolePreview()
            return
        }
        chunkPlaybackState.value = AvatarState.Loading
        setMultiRolePreviewLoading(plan.planId)
        // The listener is set before start, so callbacks from this start reach it.
        previewController.setListener(buildMultiRolePreviewListener(autoPlay, completion, plan.planId))
        // When start() returns true, the listener's onPlaybackCompleted finishes the flow later.
        if (previewController.start(PreviewRequest.MultiRole(scripts, language, modelNumber))) {
            return
        }
        // When start refuses, the session is restarted right here and completion is completed;
        // runCompletionFlow then only updates the state and resets the preview flags.
        Logger.w(TAG, "playMultiRolePlanPreview preview not started, fallback to completion flow")
        clearMultiRolePreview()
        try {
            val resumed = onPreviewPlaybackCompleted(this, autoPlay)
            Logger.d(TAG, "multi-role restart session completed without preview resumed=$resumed")
        } finally {
            resumePlaybackAfterPreview = false
            if (!completion.isCompleted) {
                completion.complete(Unit)
            }
        }
        // The session was already restarted above, so only the state update is passed here.
        runCompletionFlow(autoPlay, completion) { updateReadyState() }
    }

    private fun buildMultiRolePreviewListener(
        autoPlay: Boolean,
        completion: CompletableDeferred<Unit>,
        planId: String,
    ) = object : PreviewPlaybackListener {
        // Any callback on this listener claims pendingPlanId for its plan.
        override fun onPlaybackStateChanged(isPlaying: Boolean, progress: Float) {
            if (pendingPlanId.value != planId) {
                pendingPlanId.value = planId
            }
            avatarPlayingFlow.value = isPlaying
            avatarAnimationSpeedFlow.value = progress
        }

        // Errors come through here as well, so a failed preview still restarts the session with
        // the captured autoPlay.
        override fun onPlaybackCompleted() {
            Logger.d(TAG, "multi-role preview completed planId=$planId")
            clearMultiRolePreview()
            // The restart is passed as a lambda so the completion flow decides when it runs.
            runCompletionFlow(autoPlay, completion, { restartSession(autoPlay) }) { updateReadyState() }
        }

        override fun onPlaybackError(message: String) {
            Logger.w(TAG, "multi-role preview error: $message")
            // An error is handled as a completion.
            onPlaybackCompleted()
        }
    }

    // 單語音模式的 listener，單句播放
    internal fun createPreviewModel(autoPlay: Boolean, completion: CompletableDeferred<Unit>) = object : PreviewPlaybackListener {
        override fun onPlaybackStateChanged(isPlaying: Boolean, progress: Float) {
            previewPlaying.value = isPlaying
            previewProgress.value = progress
        }

        // Unlike the multi-role listener, no restart lambda is passed here.
        override fun onPlaybackCompleted() =
            runCompletionFlow(autoPlay, completion) {
                updateReadyState()
                Logger.d(TAG, "_ttsPlayStateChange when selected voice:" + chunkPlaybackState.value)
            }

        override fun onPlaybackError(message: String) {
            Logger.w(TAG, "single voice preview error: $message")
            onPlaybackCompleted()
        }
    }

    /**
     * Ready when a navigator is still attached after a preview, Idle otherwise.
     */
    private fun updateReadyState() {
        chunkPlaybackState.value = if (getCurrentNavigator() != null) AvatarState.Ready else AvatarState.Idle
    }

    /**
     * Runs the completion handling in scope and only then resets the single-voice preview flags
     * and previewActive, so resolvePlaybackMode keeps forcing REMOTE_CHUNK until the handler
     * returns.
     */
    internal fun runCompletionFlow(
        autoPlay: Boolean,
        completion: CompletableDeferred<Unit>,
        restartBeforeResume: (suspend () -> Boolean)? = null,
        prepareForProgress: () -> Unit,
    ) {
        scope.launch {
            onPreviewPlaybackCompleted(restartBeforeResume, completion, autoPlay, prepareForProgress)
            previewPlaying.value = false
            previewProgress.value = 0f
            setPreviewActive(false)
        }
    }

    /**
     * clearMultiRoleState false keeps pendingPlanId and the avatar flags; setSelectedVoice and the
     * multi-role preview both call it that way before starting something new.
     */
    private fun stopPreviewPlayback(clearMultiRoleState: Boolean) {
        Logger.d(TAG, "stopAllPreviewPlayback clearMultiRoleState=$clearMultiRoleState")
        urlPreviewController.stop()
        previewController.stop()
        previewPlaying.value = false
        // The progress is reset to 0f together with the playing flag once preview playback stops.
        previewProgress.value = 0f
        if (clearMultiRoleState) {
            clearMultiRolePreview()
        }
    }

    private fun clearMultiRolePreview() {
        Logger.i(TAG, "clearMultiRolePreviewState planId=${pendingPlanId.value}, isPlaying=${avatarPlayingFlow.value}, progress=${avatarAnimationSpeedFlow.value}")
        pendingPlanId.value = null
        avatarPlayingFlow.value = false
        avatarAnimationSpeedFlow.value = 0f
        multiRolePreviewActive = false
    }

    /**
     * Marks a preview as playing with progress reset to 0; multiRolePreviewActive is set here.
     */
    private fun setMultiRolePreviewLoading(planId: String) {
        Logger.i(TAG, "setMultiRolePreviewLoading planId=$planId")
        pendingPlanId.value = planId
        avatarPlayingFlow.value = true
        avatarAnimationSpeedFlow.value = 0f
        multiRolePreviewActive = true
    }

    /**
     * Called from create right after construction, so a new instance starts with no plan, no
     * pending command and no preview flags.
     */
    private fun resetMultiRoleState() {
        clearSelectedPlan()
        pendingPlanCommand.value = null
        clearMultiRolePreview()
    }

    /**
     * Multi-role support is switched off for PDF books through isMultiRoleSupported.
     */
    private fun createMultiRolePanelUseCase(): MultiRoleVoicePanelUseCase =
        MultiRoleVoicePanelUseCase(
            scope = scope,
            multiRoleRepositoryProvider = ::provideMultiRoleRepository,
            chapterDataProvider = ::provideBookStateRepository,
            uploadPreparationProvider = { uploadPreparationUseCase },
            isMultiRoleSupported = { !isPdfBook },
        )

    companion object {
        private const val TAG = "TtsViewModel"
        // Used by isDebounced; isRecentDuplicate uses its own 500 ms literal.
        private const val NAVIGATION_DEBOUNCE_INTERVAL = 500L

        // Returns null when the init data is not a BaseReaderInit or carries no TTS init data, and
        // logs both cases. A null title or bookId becomes an empty string.
        fun create(
            viewModelScope: CoroutineScope,
            readerInitData: ReaderInitData,
            menuExpandStateFlow: StateFlow<Boolean>,
            currentPageLocatorFlow: StateFlow<Locator?>,
            moreMenuEmotionEnhancementUiStateFlow: StateFlow<EmotionEnhancementState?>,
            bookFilePath: String?,
            initTtsProgressLocatorSource: LocatorSource?,
        ): TtsViewModel? {
            Logger.i(TAG, "readerInitData: $readerInitData")
            val ttsInitData = (readerInitData as? BaseReaderInit)?.ttsInitData
            return if (ttsInitData != null) {
                TtsViewModel(
                    scope = viewModelScope,
                    publication = readerInitData.publication,
                    bookTitle = ttsInitData.title.orEmpty(),
                    navigatorFactory = ttsInitData.androidTtsNavigatorFactory,
                    remoteNavigatorFactory = ttsInitData.remoteTtsNavigatorFactory,
                    mediaService = ttsInitData.mediaServiceFacade,
                    preferencesManager = ttsInitData.preferencesManager,
                    menuExpandStateFlow = menuExpandStateFlow,
                    readerLocator = currentPageLocatorFlow,
                    moreMenuEmotionStateFlow = moreMenuEmotionEnhancementUiStateFlow,
                    bookId = ttsInitData.bookId.orEmpty(),
                    bookFilePath = bookFilePath,
                    isPdfBook = readerInitData is NovelPublication,
                    isNativeReader = readerInitData is NativeInitData,
                    initTtsProgressLocatorSource = initTtsProgressLocatorSource,
                ).also {
                    it.resetMultiRoleState()
                }
            } else {
                Logger.e(TAG, "readerInitData:null->readerInitData=$readerInitData")
                if (readerInitData is BaseReaderInit) {
                    Logger.e(TAG, "readerInitData:null->ttsInitData=${readerInitData.ttsInitData}")
                }
                null
            }
        }

        /**
         * @description 创建TTS偏好设置编辑器
         * @param preferences 初始偏好设置
         * @return 偏好设置编辑器
         */
        private fun createLocalEditor(
            ttsViewModel: TtsViewModel,
            preferences: AndroidTtsPreferences
        ): LocalTtsPreferencesEditor {
            // The editor is always built by the local navigator factory and gets the voices of the
            // current Android navigator, or none when no session is open.
            val baseEditor = ttsViewModel.navigatorFactory.createPreferencesEditor(preferences)
            val voices = ttsViewModel.currentNavigator()?.voices ?: emptySet()
            Logger.d(TAG, "create local tts editor voices:$voices")
            return LocalTtsPreferencesEditor(baseEditor, voices)
        }

        // Null when Reader has no provider installed; the same holds for the book-state provider
        // below.
        private fun provideMultiRoleRepository(): MultiRoleRepository? =
            Reader.multiRoleRepositoryProvider?.invoke()

        private fun provideBookStateRepository(): BookStateRepository? =
            Reader.readerBookStateRepositoryProvider?.invoke()

        /**
         * compareLanguageKey gives 0 to keys starting with needle, ignoring case, and 1 otherwise,
         * so an ascending sort puts matches first.
         */
        fun compareLanguageKey(
            needle: String,
        ): (MutableMap.MutableEntry<String, VoiceItem>) -> Comparable<*> = {
            if (it.key.startsWith(needle, ignoreCase = true)) 0 else 1
        }

        // Keys missing from orderMap sort last through Int.MAX_VALUE.
        fun fallbackLanguageSortKey(
            orderMap: Map<String?, Int?>,
        ): (MutableMap.MutableEntry<String?, VoiceItem>) -> Comparable<*> = {
            orderMap[it.key] ?: Int.MAX_VALUE
        }

        // A null key sorts as the empty string, ahead of every non-empty key.
        fun languageKeySortKey(): (MutableMap.MutableEntry<String?, VoiceItem>) -> Comparable<*> =
            { it.key ?: "" }
    }

    /** The voice panel's name for [onVoicePanelEvent]. */
    fun onMultiRolePanelEvent(event: MultiRolePanelEvent) = onVoicePanelEvent(event)

    /** Whether read-aloud speaks, for the panel and for playback; a locale change resets both. */
    internal val playbackStateOf = MutableStateFlow(TtsPlaybackUiState())
    internal val playbackStateFlow = MutableStateFlow(TtsPlaybackUiState())
    // The voice panel's lists and states.

    /** Whether read-aloud reads with a multi-role plan: the selected plan, if any. */
    val multiRolePlayState: StateFlow<multirole.MultiRolePlayState> = multiRolePlan
        .map { plan -> plan?.let { multirole.MultiRolePlayState.Active(it.planType, it.planId) } ?: multirole.MultiRolePlayState.Inactive }
        .stateIn(scope, SharingStarted.Eagerly, multirole.MultiRolePlayState.Inactive)

    /** Which engine reads: the offline (system) one while a device voice is selected. */
    data class EngineState(val isOffline: Boolean)

    /**
     * A null selection counts as online, in line with resolvePlaybackMode treating no voice as
     * remote.
     */
    val engineState: StateFlow<EngineState> = selectedVoice
        .map { EngineState(isOffline = it is VoiceItem.LocalVoiceItem) }
        .stateIn(scope, SharingStarted.Eagerly, EngineState(isOffline = false))

    /** The panel's expanded (checked) entry: the selected voice or plan. */
    val expandState: StateFlow<TtsSelection> get() = panelState

    /** Ids of the recently used voices, latest first. */
    val recentVoices: Flow<List<String>> get() = ReaderPreference.getVoiceIdList()

    /** The user's own (cloned) voices. */
    val myVoices: StateFlow<List<VoiceItem.CloneVoiceItem>> get() = cloneVoices

    /** The voices that the multi-role plans' avatars are drawn from. */
    val multiRolePlans: StateFlow<List<VoiceItem>> get() = allVoiceList

    /** Load flags of the offline (system) engine's voice list. */
    val offlineEngineInitState: StateFlow<TtsUiState> get() = ttsStateFlow

    /** The voices the panel offers for the current language. */
    val voiceDownloadUiState: StateFlow<List<VoiceItem>> get() = voiceListState

    /** Whether online voices were loaded. */
    val isOnlineEnable: Flow<Boolean> get() = remoteUiState.map { it.hasVoices }.distinctUntilChanged()

    // Names the reader page calls.

    fun setEmotionEnhancementEnabled(enabled: Boolean) = onEmotionEnhancementChanged(enabled)

    /**
     * JvmName avoids a JVM signature clash with the timerManager property's getter, which also
     * compiles to getTimerManager.
     */
    @JvmName("getTimerManagerFn")
    fun getTimerManager(): TimerManager = timerManager

    fun getMultiRolePlanSummary(planType: MultiRolePlanType, planId: String): MultiRoleVoicePlanSummary? =
        planSummaryOf(planType, planId)
}
