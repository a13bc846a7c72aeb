package com.solviria.app.reader.tts

import android.speech.tts.TextToSpeech
import avatar.AvatarState
import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.tts.remotetts.RemoteTtsError
import com.solviria.app.reader.utils.extensions.mapToState
import com.solviria.app.reader.widget.voice.VoiceSelectionListener
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import logging.Logger
import moremenu.EmotionEnhancementState
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import playbackmenu.PlaybackMenuState
import playbackmenu.SleepTimerState
import reader.session.BaseReaderInit
import reader.session.NativeInitData
import reader.session.NovelPublication
import reader.session.ReaderInitData
import app.service.ServiceLocator
import ttsselection.TtsSelection
import valnetro.ValneTroService

class TtsViewModel private constructor(
    private val viewModelScope: CoroutineScope,
    private val publication: Publication,
    private val bookTitle: String,
    private val androidTtsNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>,
    private val remoteTtsNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, RemoteTtsError, AndroidTtsEngine.Voice>,
    private val mediaServiceFacade: MediaServiceFacade,
    private val preferencesManager: PreferencesEditor<AndroidTtsPreferences>,
    private val menuExpandStateFlow: StateFlow<Boolean>,
    private val currentPageLocatorFlow: StateFlow<Locator?>,
    private val moreMenuEmotionEnhancementUiStateFlow: StateFlow<EmotionEnhancementState?>,
    private val bookId: String,
    private val bookFilePath: String?,
    private val isPdfBook: Boolean,
    private val isNativeReader: Boolean,
    private val initTtsProgressLocatorSource: LocatorSource?,
) : TtsNavigator.Listener, VoiceSelectionListener {
    sealed class TtsEvent {
        class LanguageEvent(val language: Language) : TtsEvent()

        class ErrorEvent(val error: TtsException) : TtsEvent()
    }

    private val defaultLocale: MutableStateFlow<Locale?> = MutableStateFlow(null)
    /**
     * Starts from the preferred locale and falls back to the system locale when there is none.
     */
    private var localeState: MutableStateFlow<Locale?> =
        MutableStateFlow(getPreferredLocale() ?: getSystemLocale())
    private val locale: StateFlow<Locale?> = localeState.asStateFlow()

    private val timerManager = TimerManager(viewModelScope, menuExpandStateFlow) { hasActiveSession() }

    private val mutableEvents = MutableStateFlow(
        PlaybackMenuState(enableAction = true, enableManage = true) { stopTts() }
    )
    private val playbackStatus: StateFlow<PlaybackMenuState> = mutableEvents.asStateFlow()

    private val playbackState = MutableStateFlow(
        PlaybackMenuState(enableAction = false, enableManage = false) { stopAndReset() }
    )
    private val events: StateFlow<PlaybackMenuState> = playbackState.asStateFlow()

    private val mutableEvents2 = MutableStateFlow(SleepTimerState(true) { resetSessionState() })
    private var chunkPlaybackStateFlow: MutableStateFlow<AvatarState> =
        MutableStateFlow(AvatarState.Idle)
    val avatarStateFlow: StateFlow<AvatarState> = chunkPlaybackStateFlow.asStateFlow()
    private val playbackStateUi: StateFlow<SleepTimerState> = mutableEvents2.asStateFlow()

    private val systemVoicesFlow = MutableStateFlow<List<VoiceItem>>(emptyList())
    private val remoteVoices = MutableStateFlow<List<VoiceItem>>(emptyList())
    private var voiceItems: MutableStateFlow<List<VoiceItem>> = MutableStateFlow(emptyList())
    private var allVoices: MutableStateFlow<List<VoiceItem>> = MutableStateFlow(emptyList())
    /**
     * allVoicesState collects this eagerly, so the five-second stop window only matters once that
     * collection ends with viewModelScope.
     */
    private val publicVoiceItemsFlow: StateFlow<List<VoiceItem.CloneVoiceItem>> =
        ServiceLocator.instance.get(ValneTroService::class.java).cloneVoices()
            .scan<List<VoiceItem.CloneVoiceItem>, Pair<List<VoiceItem.CloneVoiceItem>, List<VoiceItem.CloneVoiceItem>>>(
                Pair(
                    emptyList(),
                    emptyList()
                )
            ) { acc, newList ->
                val oldList = acc.second

                val oldIds = oldList.map { it.id }.toSet()

                // Keeps only ids absent from the previous emission, so the first list counts as
                // entirely appended against the empty seed. Example: previous [a, b] and new [b,
                // c] give appended [c]. Only the full list is used further down.
                val appended = newList.filter { it.id !in oldIds }
                Pair(appended, newList)
            }
            .onEach { (_, currentList) ->
                CloneVoiceHandlers.clear()
                // The handler registry is replaced with the full current list on every emission,
                // not just the appended part.
                CloneVoiceHandlers.addAll(currentList)
            }
            .map { (_, currentList) -> currentList }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * distinctBy keeps the first occurrence of an id. Entries from voiceItems shadow those from
     * allVoices, which shadow clone voices. Blank ids are removed only after deduplication.
     */
    private val allVoicesState: StateFlow<List<VoiceItem>> =
        combine(voiceItems, allVoices, publicVoiceItemsFlow) { systemVoices, remoteVoices, clonedVoices ->
            (systemVoices + remoteVoices + clonedVoices)
                .distinctBy {
                    when (it) {
                        is VoiceItem.SystemVoiceItem -> it.id
                        is VoiceItem.RemoteVoiceItem -> it.id
                        is VoiceItem.CloneVoiceItem -> it.id
                    }
                }
                .filter { it.id.isNotBlank() }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val filteredVoicesState = MutableStateFlow<List<VoiceItem>>(emptyList())
    private val readOnlyVoiceFilterFlow: StateFlow<List<VoiceItem>> =
        filteredVoicesState.asStateFlow()
    /**
     * mutableEvents and playbackState are combined only to trigger recomputation; their values are
     * ignored. The pro check is read on each recomputation, not observed, so a change in it
     * appears only after one of these five flows emits.
     */
    private val filteredVoicesFlow: Flow<List<VoiceItem>> = combine(
        systemVoicesFlow,
        remoteVoices,
        mutableEvents,
        playbackState,
        locale
    ) { systemVoices, remoteVoices, _, _, locale ->
        val isProOrTrial =
            RenderdUserStateTtsExtension.isProUserState()
        val filteredTrial = remoteVoices
            .filter { it.isTryFirst }
            .filterLocale(locale)
        // Pro users get every remote voice, with try-first ones ordered ahead because the
        // descending sort is stable on true before false. Everyone else gets only try-first remote
        // voices. System voices always come first and all lists are filtered by the current
        // locale.
        if (isProOrTrial) {
            val filteredRemote = remoteVoices.sortedByDescending { it.isTryFirst }
                .filterLocale(locale)
            systemVoices.filterLocale(locale) + filteredRemote
        } else {
            systemVoices.filterLocale(locale) + filteredTrial
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val mutableSelectedVoice = MutableStateFlow<VoiceItem?>(null)
    private val selectedVoice = mutableSelectedVoice.asStateFlow()
    private val multiRolePlanState = MutableStateFlow<MultiRoleVoicePlanSummary?>(null)
    private val multiRolePlan = multiRolePlanState.asStateFlow()
    private val eventState = MutableStateFlow<TtsViewModel.PlanCommand?>(null)
    private val activeTtsSelectionState: StateFlow<TtsSelection> =
        combine(selectedVoice, multiRolePlan) { voice, plan ->
            when {
                // A multi-role plan takes precedence over a single selected voice.
                plan != null -> TtsSelection.MultiRole(plan)
                voice != null -> TtsSelection.Voice(voice)
                else -> TtsSelection.None
            }
        }
            .distinctUntilChanged()
            .onEach { selection ->
                Logger.i(
                    "TtsViewModel",
                    "activeTtsSelection=$selection"
                )
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, TtsSelection.None)

    val chunkReady = moreMenuEmotionEnhancementUiStateFlow
        .map { false }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    private val loadingState = MutableStateFlow(false)
    private val isPlaying = loadingState.asStateFlow()
    private val playbackSpeedFlow = MutableStateFlow(0f)
    val speechRate = playbackSpeedFlow.asStateFlow()

    private val downloadStates: MutableMap<String, StateFlow<Boolean>> = mutableMapOf()
    private val pendingPlanId = MutableStateFlow<String?>(null)
    private val avatarPlayingFlow = MutableStateFlow(false)
    private val avatarAnimationSpeedFlow = MutableStateFlow(0f)

    private val avatarAnimationPlayingState: StateFlow<Boolean> =
        combine(
            avatarStateFlow,
            loadingState,
            pendingPlanId,
            avatarPlayingFlow,
            activeTtsSelectionState
        ) { chunkState, loadingState, pendingPlanId, avatarPlaying, selection ->
            if (chunkState is AvatarState.Playing) return@combine true
            // A playing chunk forces true whatever the selection. Otherwise the value follows
            // avatarPlaying only for an enabled multi-role plan while nothing is loading and no
            // plan is pending.
            if (selection !is TtsSelection.MultiRole || !selection.plan.isPlanEnabled) {
                return@combine false
            }
            if (loadingState || pendingPlanId != null) return@combine false
            avatarPlaying
        }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    private val planPlayStateById = mutableMapOf<String, StateFlow<Boolean>>()
    private val planProgressById = mutableMapOf<String, StateFlow<Float>>()

    private val multiRoleUseCase: MultiRoleVoicePanelUseCase by lazy {
        val settings = createPublicVoiceUseCaseSettings(
            this,
            publication,
            bookTitle,
            preferencesManager,
            bookId,
            bookFilePath ?: "",
            ValneTroServiceImpl()
        )
        MultiRoleVoicePanelUseCase(settings)
    }
    private val previewPlaybackController: SsmlPreviewPlaybackController by lazy {
        createPreviewPlayback(viewModelScope)
    }

    private val completionPending = AtomicBoolean(false)

    /**
     * Init blocks and property initializers run in declaration order. These three calls therefore
     * run before every property declared below this block is initialized, including mutex,
     * textToSpeech, the event and locator channels and the session-derived flows. Anything these
     * calls need must be declared above this block.
     */
    init {
        startRemoteVoiceListInitialization()
        initTts()
        observePdfOcrLanguage()
    }

    private val mutex =
        TtsPlaybackModeSelector()

    private var textToSpeech:TextToSpeech? = null
    /**
     * receiveAsFlow hands each event to a single collector only. send suspends once the default
     * buffer is full.
     */
    private val eventChannel = Channel<TtsEvent>(Channel.BUFFERED)
    private val eventFlow = eventChannel.receiveAsFlow()
    private val locatorChannel = Channel<Locator>(Channel.BUFFERED)
    private val locatorFlow = locatorChannel.receiveAsFlow()

    private var isStopping = false
    private val userPreferencesViewModel: Lazy<UserPreferencesViewModel> = lazy { createUserPreferencesViewModel() }

    private val lazyPreferences = lazy { createUploadPreparationUseCase() }
    private val lazyMultiRoleUseCase: Lazy<MultiRoleVoicePanelUseCase> = lazy { createMultiRolePanelUseCase(this) }
    private val chunkControllerLazy: Lazy<Any> = lazy { createChunkTtsController(this) }

    private val isSessionActive: StateFlow<Boolean> = mediaServiceFacade.session
        .mapToState(viewModelScope) { hasSession(it) }

    /**
     * Switches to the new session's locator stream whenever the session changes, and yields null
     * while there is no session.
     */
    private val currentLocator: StateFlow<Locator?> = mediaServiceFacade.session
        .flatMapLatest { session -> session?.currentLocatorOf() ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    private val currentLocatorFlow = MutableStateFlow<Locator?>(null)

    init {
        // Loads the initial TTS progress locator from the given source, if any.
        viewModelScope.launch {
            // Stays null when no source is given. Later non-null utterance locators overwrite this
            // value, so it only seeds progress until playback reports one.
            currentLocatorFlow.value =
                initTtsProgressLocatorSource?.toLocator(publication)
        }
    }

    private val pendingTargetLocator = MutableStateFlow<Locator?>(null)

    @OptIn(ExperimentalCoroutinesApi::class)
    private val currentUtteranceLocatorFlow = mediaServiceFacade.session
        .flatMapLatest { session -> session?.currentUtteranceLocatorOf() ?: flowOf(null) }
        .onEach { locator ->
            // Clears the pending target once playback reaches it.
            if (locator != null) {
                if (locator.isSameLocator(pendingTargetLocator.value)) {
                    pendingTargetLocator.value = null
                }
            }
            // Every non-null utterance locator also becomes the current progress locator, and
            // nulls leave the last one in place. These side effects only run because
            // lastSpokenLocator collects this flow eagerly.
            locator?.let {
                currentLocatorFlow.value = it
            }
        }

    /**
     * A null highlight keeps the previous locator, so once set this never goes back to null.
     * Example: highlights L1, null, L2 give L1, L1, L2, and distinctUntilChanged drops the
     * repeated L1.
     */
    val lastSpokenLocator: StateFlow<Locator?> =
        combine(currentUtteranceLocatorFlow, pendingTargetLocator, chunkPlaybackStateFlow) { spoken, pending, chunk ->
            utteranceHighlight(spoken, pending, chunk)
        }
            .scan(null as Locator?) { previous, highlight -> highlight ?: previous }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Same switching as currentLocator: a new session replaces the stream, and no session gives
     * null.
     */
    private val nextLocator = mediaServiceFacade.session
        .flatMapLatest { session -> session?.nextLocatorOf() ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)


    private val elapsedTimeFlow = MutableStateFlow(0L)

    data class MultiRoleEnableContext(val language: String, val position: String)

    companion object {
        // Returns null, after logging, unless the init data is a BaseReaderInit with ttsInitData
        // present, so callers must handle the null.
        fun create(
            viewModelScope: CoroutineScope,
            readerInitData: ReaderInitData,
            menuExpandStateFlow: StateFlow<Boolean>,
            currentPageLocatorFlow: StateFlow<Locator?>,
            moreMenuEmotionEnhancementUiStateFlow: StateFlow<EmotionEnhancementState?>,
            bookFilePath: String?,
            initTtsProgressLocatorSource: LocatorSource?,
        ): TtsViewModel? {
            Logger.i("TtsViewModel", "readerInitData: $readerInitData")
            return if (
                readerInitData is BaseReaderInit &&
                readerInitData.ttsInitData != null
            ) {
                val publication = readerInitData.publication
                val title = readerInitData.ttsInitData.title
                val navigatorFactory = readerInitData.ttsInitData.navigatorFactory
                val mediaService = readerInitData.ttsInitData.mediaService
                val remoteNavigatorFactory =
                    readerInitData.ttsInitData.remoteNavigatorFactory
                val preferencesManager = readerInitData.ttsInitData.preferencesManager
                val bookId = readerInitData.ttsInitData.bookId
                TtsViewModel(
                    viewModelScope = viewModelScope,
                    publication = publication,
                    bookTitle = title,
                    androidTtsNavigatorFactory = navigatorFactory,
                    remoteTtsNavigatorFactory = remoteNavigatorFactory,
                    mediaServiceFacade = mediaService,
                    preferencesManager = preferencesManager,
                    menuExpandStateFlow = menuExpandStateFlow,
                    currentPageLocatorFlow = currentPageLocatorFlow,
                    moreMenuEmotionEnhancementUiStateFlow = moreMenuEmotionEnhancementUiStateFlow,
                    bookFilePath = bookFilePath,
                    isPdfBook = readerInitData is NovelPublication,
                    isNativeReader = readerInitData is NativeInitData,
                    initTtsProgressLocatorSource = initTtsProgressLocatorSource,
                    bookId = bookId,
                ).also {
                    // Every new instance has its multi-role state reset before it is handed to the
                    // caller.
                    it.resetMultiRoleState()
                }
            } else {
                Logger.e(
                    "TtsViewModel",
                    "readerInitData:null->readerInitData=${readerInitData}"
                )
                // ttsInitData only exists on BaseReaderInit, so it is logged separately for that
                // case.
                if (readerInitData is BaseReaderInit) {
                    Logger.e(
                        "TtsViewModel",
                        "readerInitData:null->ttsInitData=${readerInitData.ttsInitData}"
                    )
                }
                null
            }
        }
    }
}
