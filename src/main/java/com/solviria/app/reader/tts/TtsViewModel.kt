package com.solviria.app.reader.tts

import android.speech.tts.TextToSpeech
import avatar.AvatarState
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.tts.preview.SsmlPreviewPlaybackController
import com.solviria.app.reader.tts.remotetts.RemoteTtsError
import com.solviria.app.reader.widget.voice.VoiceSelectionListener
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import moremenu.MoreMenuEmotionState
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import ttsselection.ActiveTtsSelection
import ttsstate.TtsActionState
import ttsstate.TtsUiState

@OptIn(ExperimentalReadiumApi::class, ExperimentalCoroutinesApi::class)
class TtsViewModel private constructor(
    private val scope: CoroutineScope,
    private val publication: Publication,
    private val bookId: String,
    private val navigatorFactory: TtsNavigatorFactory<
        AndroidTtsSettings,
        AndroidTtsPreferences,
        AndroidTtsPreferencesEditor,
        AndroidTtsEngine.Error,
        AndroidTtsEngine.Voice,
        >,
    private val remoteNavigatorFactory: TtsNavigatorFactory<
        AndroidTtsSettings,
        AndroidTtsPreferences,
        AndroidTtsPreferencesEditor,
        RemoteTtsError,
        AndroidTtsEngine.Voice,
        >,
    private val mediaService: MediaServiceFacade,
    private val preferencesManager: PreferencesEditor<AndroidTtsPreferences>,
    private val isReaderVisible: StateFlow<Boolean>,
    private val readerLocator: StateFlow<Locator>,
    private val moreMenuEmotionState: StateFlow<MoreMenuEmotionState>,
    private val readViewBookId: String,
    private val readViewBookFilePath: String,
    private val multiRoleServiceSupported: Boolean,
    private val isMultiRoleFeatureEnabled: Boolean,
    private val locatorSource: LocatorSource,
) :
    TtsNavigator.Listener,
    VoiceSelectionListener {

  /**
   * One-off events for the UI, sent through eventChannel rather than kept as state.
   */
  sealed class TtsEvent {
    class Failure(val error: TtsPlaybackError) : TtsEvent()

    class MissingLanguage(val language: Language) : TtsEvent()
  }

  private var multiRoleEnabled = false
  private var lastLocatorWithTime: Pair<Locator, Long>? = null
  private var elapsedMillis = 0L
  private var completionHandled = false
  private var playbackJob: Job? = null
  private var textToSpeech: TextToSpeech? = null
  private var observersStarted = false
  private var observersStarting = false
  private var restartPending = false
  private var userPaused = false
  private var voiceLoadJob: Job? = null

  private val defaultLocale = MutableStateFlow(Locale.SIMPLIFIED_CHINESE)
  /**
   * Seeded once from defaultLocale; later changes to defaultLocale do not reach this flow.
   */
  private var localeState: MutableStateFlow<Locale> = MutableStateFlow(defaultLocale.value)
  private val locale: StateFlow<Locale> = localeState
  private val timerManager = TimerManager(scope)

  private val mutableEvents = MutableStateFlow(TtsActionState())
  private val events: StateFlow<TtsActionState> = mutableEvents
  private val playbackState = MutableStateFlow(TtsActionState())
  private val playbackStateFlow: StateFlow<TtsActionState> = playbackState
  private val mutableEvents2 = MutableStateFlow(TtsUiState())
  private var avatarStateFlow = MutableStateFlow(AvatarState())
  private val chunkPlaybackStateFlow: StateFlow<AvatarState> = avatarStateFlow
  private val pcnUiEvents: StateFlow<TtsUiState> = mutableEvents2

  private val systemVoicesFlow: MutableStateFlow<List<VoiceItem>> =
    MutableStateFlow(emptyList())
  private val remoteVoices: MutableStateFlow<List<VoiceItem>> =
    MutableStateFlow(emptyList())
  private var voiceItems: MutableStateFlow<List<VoiceItem>> =
    MutableStateFlow(emptyList())
  private var allVoices =
    MutableStateFlow<List<VoiceItem>>(emptyList())
  /**
   * Remote voices come first here, so clone voices from the remote list keep their place ahead of
   * local ones; recomputed whenever either source changes.
   */
  private val cloneVoiceItemsState: StateFlow<List<VoiceItem.CloneVoiceItem>> =
    combine(systemVoicesFlow, remoteVoices) { local, remote ->
      (remote + local)
        .filterIsInstance<VoiceItem.CloneVoiceItem>()
    }
      .stateIn(scope, SharingStarted.Eagerly, emptyList())

  /**
   * Local voices come before remote ones in the combined list; Eagerly keeps this collecting for
   * as long as scope lives.
   */
  private val allVoicesState: StateFlow<List<VoiceItem>> =
    combine(systemVoicesFlow, remoteVoices) { local, remote ->
      local + remote
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

  private val filteredVoicesState: MutableStateFlow<List<VoiceItem>> =
    MutableStateFlow(emptyList())
  private val readOnlyVoiceFilterFlow: StateFlow<List<VoiceItem>> = filteredVoicesState
  /**
   * An empty filter result means "no filter", so the UI falls back to every known voice rather
   * than showing an empty list.
   */
  private val filteredVoicesFlow: Flow<List<VoiceItem>> =
    combine(readOnlyVoiceFilterFlow, allVoicesState) { voices, allVoices ->
      if (voices.isNotEmpty()) voices else allVoices
    }

  private val mutableSelectedVoice: MutableStateFlow<VoiceItem?> =
    MutableStateFlow(null)
  private val selectedVoice: StateFlow<VoiceItem?> = mutableSelectedVoice
  private val multiRolePlanState: MutableStateFlow<MultiRoleVoicePlanSummary?> =
    MutableStateFlow(null)
  private val multiRolePlan: StateFlow<MultiRoleVoicePlanSummary?> = multiRolePlanState
  private val eventState: MutableStateFlow<PlanCommand> = MutableStateFlow(PlanCommand.Idle)
  private val activeTtsSelectionState: StateFlow<ActiveTtsSelection> =
    MutableStateFlow(ActiveTtsSelection.None)
  private val chunkReady: StateFlow<Boolean> = MutableStateFlow(false)
  private val loadingState = MutableStateFlow(true)
  private val loading: StateFlow<Boolean> = loadingState
  private val playbackSpeedFlow = MutableStateFlow(1.0f)
  private val playbackSpeed: StateFlow<Float> = playbackSpeedFlow
  private val downloadStates = mutableMapOf<String, StateFlow<Boolean>>()
  private val pendingPlanId = MutableStateFlow<String?>(null)
  private val avatarPlayingFlow = MutableStateFlow(false)
  private val avatarAnimationSpeedFlow = MutableStateFlow(1.0f)
  private val avatarAnimationPlayingState: StateFlow<Boolean> = avatarPlayingFlow
  private val planPlayStateById = mutableMapOf<String, StateFlow<Boolean>>()
  private val planProgressById = mutableMapOf<String, StateFlow<Float>>()
  /**
   * Built on first access with the application instance, so nothing is created for sessions that
   * never use multi-role settings.
   */
  private val lazyTtsSettings = lazy {
    MultiRoleTtsSettings(BaseApp.getInstance())
  }
  private val lazyPreviewController = lazy {
    TtsPreviewController(BaseApp.getInstance())
  }
  private val completionPending = AtomicBoolean(false)
  private val mutex = TtsPlaybackModeSelector(scope)
  /**
   * receiveAsFlow is fan-out: each event reaches exactly one collector, and BUFFERED lets senders
   * run ahead of a slow collector until the buffer fills.
   */
  private val eventChannel = Channel<TtsEvent>(Channel.BUFFERED)
  private val eventFlow: Flow<TtsEvent> = eventChannel.receiveAsFlow()
  private val locatorChannel = Channel<Locator>(Channel.BUFFERED)
  private val locatorFlow: Flow<Locator> = locatorChannel.receiveAsFlow()
  private val lazyPreferences = lazy {
    TtsVoicePreferences(BaseApp.getInstance(), bookId)
  }
  private val lazyMultiRoleUseCase = lazy {
    MultiRoleVoiceUseCase(bookId)
  }
  private val chunkControllerLazy: Lazy<SsmlPreviewPlaybackController> =
    lazy { SsmlPreviewPlaybackController(BaseApp.getInstance(), scope) }
  private val chunkControllerLazy2 = lazy { lazyPreviewController.value.previewMode }

  /**
   * True while the media service holds a session; starts false until the first session value
   * arrives.
   */
  private val isSessionActive: StateFlow<Boolean> =
    mediaService.session.map { it != null }
      .stateIn(scope, SharingStarted.Eagerly, false)

  /**
   * While a media session exists, this follows that navigator's locator; when the session or its
   * navigator is null it follows the reader's locator. flatMapLatest drops the old source on every
   * session change.
   */
  private val currentLocator: StateFlow<Locator> =
    mediaService.session.flatMapLatest { it?.navigator?.currentLocator ?: readerLocator }
      .stateIn(scope, SharingStarted.Eagerly, readerLocator.value)

  private val currentLocatorFlow = MutableStateFlow(readerLocator.value)
  private val previousLocator = MutableStateFlow(readerLocator.value)
  /**
   * drop(1) skips the value seeded from readerLocator, so collectors see only locators set after
   * construction.
   */
  private val currentUtteranceLocatorFlow: Flow<Locator> = currentLocatorFlow.drop(1)
  private val lastSpokenLocator: StateFlow<Locator> = previousLocator
  private val nextLocator: StateFlow<Locator> = currentLocatorFlow
  private val elapsedTimeFlow: MutableStateFlow<Long> = MutableStateFlow(0L)

  /**
   * Yields null for every target that is not AtLocator.
   */
  private fun PlaybackTarget.locatorOrNull(): Locator? =
    (this as? PlaybackTarget.AtLocator)?.locator

  private fun isMultiRoleSelectionActive(): Boolean =
    activeTtsSelectionState.value is ActiveTtsSelection.MultiRole

  // Keeps only voices of the selected language; with no language the full list is kept.
  private fun filterVoicesByLocale(selectedLocale: Locale?) {
    // voiceItems stays the unfiltered source, so switching languages always filters from the full
    // list.
    val voices = voiceItems.value
    val list = ArrayList<VoiceItem>()
    if (selectedLocale != null) {
      list.addAll(
        voices.filter {
          // Only the language code is compared, so zh-CN and zh-TW voices both pass for
          // Locale.SIMPLIFIED_CHINESE. Items that are not BaseVoiceItem are always dropped when a
          // locale is given.
          it is VoiceItem.BaseVoiceItem && it.locale.language == selectedLocale.language
        },
      )
    } else {
      list.addAll(voices)
      // Only the no-locale path writes back to voiceItems, and it writes a copy of the same items.
      voiceItems.value = list
    }
    systemVoicesFlow.value = list
  }

  // Whether the observed plan already reflects the pending plan change.
  private fun isPlanSyncObserved(
    pendingSync: PlanCommand,
    observedPlan: MultiRoleVoicePlanSummary?,
  ): Boolean =
    when (pendingSync) {
      // With no pending command the plan counts as synced only once no plan is observed.
      PlanCommand.Idle -> observedPlan == null
      is PlanCommand.Apply ->
        observedPlan?.planType == pendingSync.planType &&
          observedPlan?.planId == pendingSync.planId
    }

  private fun resetStates() {
    playbackState.value =
      playbackState.value.copy(canSkipBack = true)
    mutableEvents2.value =
      mutableEvents2.value.copy(ttsNavigatorState = true)
    mutableEvents.value =
      mutableEvents.value.copy(canSkipBack = false)
  }
}
