package com.solviria.app.reader.tts

import android.util.Log
import avatar.AvatarState
import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.tts.remotetts.RemoteTtsError
import com.solviria.app.reader.usecase.MultiRoleVoicePanelUseCase
import com.solviria.app.reader.widget.voice.VoiceSelectionListener
import emotion.EmotionEnhancementState
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.navigator.media.common.MediaNavigator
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
import selection.TtsSelection
import app.service.ServiceLocator
import valnetro.ValneTroService

@OptIn(ExperimentalReadiumApi::class)
class TtsViewModel : TtsNavigator.Listener, VoiceSelectionListener {

    private val publication: Publication
    private val bookKey: String
    private val bookId: String?
    private val bookFilePath: String
    private val multiRoleSupported: Boolean
    private val isMultiRoleEnabled: Boolean
    private val locatorSource: LocatorSource

    data class MultiRoleEnableContext(
        val language: String,
        val position: String,
    )

    /**
     * The class is sealed, so the when over events in startObservers covers every case without an
     * else branch.
     */
    sealed class TtsEvent {
        class LanguageEvent(val language: Language) : TtsEvent()
        class ErrorEvent(val error: TtsError) : TtsEvent()
    }

    private val navigatorFactory: TtsNavigatorFactory<
        AndroidTtsSettings,
        AndroidTtsPreferences,
        AndroidTtsPreferencesEditor,
        AndroidTtsEngine.Error,
        AndroidTtsEngine.Voice,
        >

    private val remoteNavigatorFactory: TtsNavigatorFactory<
        AndroidTtsSettings,
        AndroidTtsPreferences,
        AndroidTtsPreferencesEditor,
        RemoteTtsError,
        AndroidTtsEngine.Voice,
        >

    private val _mediaService: MediaServiceFacade
    private var observersStarted = false
    private var observersStarting = false
    private val preferencesManager: PreferencesEditor<AndroidTtsPreferences>
    val isLoading: StateFlow<Boolean>
    val moreMenuEmotionStateFlow: StateFlow<EmotionEnhancementState>
    private var localeState: MutableStateFlow<Locale>
    val chunkContentStateFlow: StateFlow<AvatarState>
    private var allVoices: MutableStateFlow<List<VoiceItem>>
    val voiceListState: StateFlow<List<VoiceItem>>
    private val filteredVoicesState: MutableStateFlow<List<VoiceItem>>
    private val filteredVoicesFlow: Flow<List<VoiceItem>>
    private val multiRolePlanState: MutableStateFlow<MultiRoleVoicePlanSummary>
    val multiRolePlan: StateFlow<MultiRoleVoicePlanSummary>
    val activeTtsSelectionState: StateFlow<TtsSelection>
    val chunkReady: StateFlow<Boolean>
    private val isPlaying: StateFlow<Boolean>
    private val _downloadState: MutableMap<String, StateFlow<Boolean>>
    private val _isPlaying: MutableStateFlow<Boolean>
    private val avatarPlayingFlow: StateFlow<Boolean>
    val currentLocator: StateFlow<Locator?>
    val rateFlow: MutableStateFlow<Float>
    val availableLocales: StateFlow<Locale>

    private val eventChannel: Channel<TtsEvent>

    private val scope: CoroutineScope

    private fun startObservers() {
        // A second call returns here, so each flow gets only one collector from this instance. The
        // flag is set before the first launch, so a repeat call during setup also returns.
        if (observersStarting) return
        observersStarting = true

        Logger.d(
            "TtsViewModel",
            "startObservers attachedChunkSession=${chunkTtsController.hasAttachedSession()}, " +
                "bookFilePath=$bookFilePath, publication=${publication.metadata.title}, " +
                "currentSession=${_mediaService.session.value?.publication?.metadata?.title}",
        )

        //set selection
        activeTtsSelectionState.onEach {
            val selectedTts = it
            // This also forwards the selection's current value, so the media service gets a
            // selection as soon as observers start.
            _mediaService.setSelection(selectedTts)
        }.launchIn(scope)

        chunkReady.onEach {
            // Both the media service and emotion enhancement follow chunk readiness, switching on
            // and off together.
            _mediaService.setEnabled(it)
            TtsSdkConfigurator.updateEnableEmotion(it)
        }.launchIn(scope)


        // availableLocales is a StateFlow and hands its current value to a new collector at once.
        // drop(1) skips that value, so onLocaleChanged runs only for later changes.
        scope.launch { availableLocales
            .drop(1)
            .collect(object : FlowCollector<Locale> {
                override suspend fun emit(value: Locale) {
                    onLocaleChanged(value)
                }
            }) }

        scope.launch { navigatorState
            .collect(object : FlowCollector<TtsNavigator.State> {
                override suspend fun emit(value: TtsNavigator.State) {
                    // Only Ready, Ended and Failure change _isPlaying. Any other state leaves the
                    // last value in place.
                    when (value) {
                        is TtsNavigator.State.Ready -> {
                            _isPlaying.value = true
                        }

                        is TtsNavigator.State.Ended, is TtsNavigator.State.Failure -> {
                            _isPlaying.value = false
                        }
                    }
                }
            })
        }

        // Map the playback of the current media session to the chunk play state.
        _mediaService.session.flatMapLatest { session ->
            session?.navigator?.playback ?: flowOf(null)
        }.onEach {
            val previousState = chunkPlaybackStateFlow.value
            // The order of these branches matters. Buffering is checked first, and Ready counts as
            // Playing only when playWhenReady is set. Any other non-null playback is Paused. A
            // null playback reads as Ended once playback has started, and as Idle before that.
            chunkPlaybackStateFlow.value = when {
                it?.state is MediaNavigator.State.Buffering -> AvatarState.TtsPlayStates
                it != null && it.playWhenReady && it.state is MediaNavigator.State.Ready -> AvatarState.Playing
                it?.state is MediaNavigator.State.Ended -> AvatarState.Ended
                it != null -> AvatarState.Paused
                playbackStarted -> AvatarState.Ended
                else -> AvatarState.Idle
            }
            // Playback can emit repeatedly with the same mapped state, so this logs only actual
            // transitions.
            if (previousState != chunkPlaybackStateFlow.value) {
                Logger.d("TtsViewModel", "_ttsPlayStateChange when session state:${chunkPlaybackStateFlow.value}")
            }
            when (val state = it?.state) {
                null, is MediaNavigator.State.Ready -> Unit
                is MediaNavigator.State.Ended -> {
                    // Auto-play is turned back on before the stop, so stopPlayback(ended = true)
                    // runs with auto-play already enabled.
                    autoPlayEnabled = true
                    stopPlayback(ended = true)
                    Logger.d("TtsViewModel", "ended stop")
                }

                is MediaNavigator.State.Failure -> {
                    (state as? TtsNavigator.State.Failure)?.let { failure ->
                        onNavigatorError(failure.error)
                    }
                    stopPlayback()
                    Logger.d("TtsViewModel", "failure stop")
                }

                is MediaNavigator.State.Buffering -> Unit
            }
        }.launchIn(scope)

        preferencesManager.preferences.onEach {
            Logger.d("TtsViewModel", "preference change: android:$navigator")
            // The navigator may be null here. The speed still reaches the chunk controller below,
            // so chunk playback follows preference changes without a navigator.
            navigator?.submitPreferences(it)

            Logger.d("TtsViewModel", "preference change update chunk speed:${it.speed}")
            chunkController.setSpeed(it.speed)
        }.launchIn(scope)

        scope.launch {
            this@TtsViewModel.eventFlow.collect(object : FlowCollector<TtsEvent> {
                override suspend fun emit(event: TtsEvent) {
                    when (event) {
                        is TtsEvent.LanguageEvent -> {
                            Logger.d("TtsViewModel", "LanguageEvent: ${event.language} bookFilePath=$bookFilePath")
                        }

                        is TtsEvent.ErrorEvent -> {
                            Log.i("TtsViewModel", "Error: ${event.error}")
                        }

                    }
                }
            })
        }

        scope.launch {
            // combine emits only after both flows have produced a value, and then again on every
            // change of either one.
            combine(voiceListState, avatarPlayingFlow) { voiceItems, avatarPlaying ->
                Pair(voiceItems, avatarPlaying)
            }.collect(VoiceListCollector(this@TtsViewModel))
        }

        scope.launch {
            ServiceLocator.get(ValneTroService::class.java).stateFlow().collect(ValneTroCollector(this@TtsViewModel))
        }

        scope.launch {
            combine(selectedVoice, activeTtsSelectionState) { selectedVoiceItem, selection ->
                Pair(selectedVoiceItem, selection)
            }.collect(VoiceSelectionCollector(this@TtsViewModel))
        }

        // Multi-role setup needs a book id, so it is skipped when bookId is null. The language
        // falls back to the system locale when no preferred locale is set.
        bookId?.let { id ->
            val language = preferredLocale?.language ?: systemLocale.language
            // The use case runs in its own coroutine, so the selection observation below does not
            // wait for it.
            scope.launch {
                multiRoleVoicePanelUseCase
                    .execute(
                        MultiRoleVoicePanelUseCase.Request(
                            bookId = id,
                            language = language,
                        ),
                    )
            }
            if (multiRoleSupported) {
                Logger.i("TtsViewModel", "skip multi-role selection observation for PDF bookId=$id")
            } else {
                observeMultiRoleSelection(id)
            }
        }
    }

}
