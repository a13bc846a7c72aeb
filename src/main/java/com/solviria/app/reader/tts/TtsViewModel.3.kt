package com.solviria.app.reader.tts

import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.preference.PreferencesManager
import com.solviria.app.reader.tts.remotetts.RemoteTtsError
import com.solviria.app.reader.utils.LocaleMatcher
import com.solviria.app.reader.widget.voice.VoiceSelectionListener
import app.service.ServiceLocator
import valnetro.ValneTroService
import playstate.AvatarState
import logging.Logger
import uistate.TtsUiFlags
import uistate.TtsUiState
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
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

@OptIn(ExperimentalReadiumApi::class)
class TtsViewModel : TtsNavigator.Listener, VoiceSelectionListener {

    sealed class TtsEvent {
        class LanguageEvent(val language: Language) : TtsEvent()
        class ErrorEvent(val error: TtsException) : TtsEvent()
    }

    private lateinit var scope: CoroutineScope
    private lateinit var publication: Publication
    private lateinit var bookId: String
    private lateinit var navigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>
    private lateinit var remoteNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, RemoteTtsError, AndroidTtsEngine.Voice>
    private lateinit var mediaService: MediaServiceFacade
    private lateinit var preferencesManager: PreferencesManager<AndroidTtsPreferences>
    private var autoPlayEnabled = false

    private lateinit var isLoading: StateFlow<Boolean>
    private lateinit var bookFilePath: String
    private var multiRoleSupported: Boolean = false
    private var isMultiRoleEnabled: Boolean = false

    private lateinit var locatorSource: LocatorSource
    private lateinit var localeState: MutableStateFlow<Locale>
    private lateinit var timerManager: TimerManager

    private lateinit var mutableEvents: MutableStateFlow<TtsUiState>
    private lateinit var playbackState: MutableStateFlow<TtsUiState>

    private lateinit var mutableEvents2: MutableStateFlow<TtsUiFlags>
    private lateinit var avatarStateFlow: MutableStateFlow<AvatarState>
    private lateinit var remoteVoices: MutableStateFlow<List<VoiceItem>>
    private lateinit var allVoices: MutableStateFlow<List<VoiceItem>>
    private lateinit var eventState: MutableStateFlow<PlanCommand?>
    private lateinit var completionPending: AtomicBoolean
    private lateinit var preparingLocator: MutableStateFlow<Locator?>
    private lateinit var eventChannel: Channel<TtsEvent>
    private lateinit var elapsedTimeFlow: MutableStateFlow<Long>
    private var lastLocatorAndTime: Pair<Locator, Long>? = null
    private var lastActionMillis: Long = 0L
    private var cleanupJob: Job? = null
    private var playbackJob: Job? = null

    data class MultiRoleEnableContext(
        val language: String,
        val position: String
    )

    companion object {
        private const val TAG = "TtsViewModel"
        private const val NAVIGATION_DEBOUNCE_INTERVAL = 500L
    }

    private fun resetUiState() {
        mutableEvents.value = mutableEvents.value.copy(
            isLoadComplete = true,
        )
        mutableEvents2.value = mutableEvents2.value.copy(isTtsLoadComplete = true)
        // Playback load is marked incomplete while both other UI states are marked complete.
        playbackState.value = playbackState.value.copy(
            isLoadComplete = false
        )
    }

    /**
     * Returns true for calls within 500 ms of the last accepted action. Rejected calls do not move
     * the window, so calls at 0, 300 and 600 ms give false, true, false.
     */
    private fun isDebounced(): Boolean {
        val currentTime = System.currentTimeMillis()
        val lastActionTime = lastActionMillis
        if (currentTime - lastActionTime < NAVIGATION_DEBOUNCE_INTERVAL) {
            return true
        }
        lastActionMillis = currentTime
        return false
    }

    private fun startObservingMultiRoleSelection(bookId: String) {
        // Cancels the previous observer so only one runs, then clears the pending command before
        // the new one starts.
        cleanupJob?.cancel()
        eventState.value = null
        cleanupJob = scope.launch {
            runMultiRoleSelectionObserver(bookId)
        }
    }

    private fun filterRemoteVoices(selectedLocale: Locale?) {
        val remoteAllVoices = allVoices.value
        val filteredVoices = buildList<VoiceItem> {
            // With no locale the full list is kept, including non-base items. With a locale only
            // base voices matching it are kept.
            if (selectedLocale != null) {
                addAll(
                    remoteAllVoices
                        .filterIsInstance<VoiceItem.BaseVoiceItem>()
                        .filter { LocaleMatcher.matches(selectedLocale, it.locale) }
                )
            } else {
                addAll(remoteAllVoices)
            }
        }
        Logger.d(TAG, "filtered remote list:$filteredVoices")
        remoteVoices.value = filteredVoices
    }

    // Same href and either the same non-blank highlight text or the same CSS selector.
    private fun isSameLocatorPosition(current: Locator, prepared: Locator?): Boolean {
        if (prepared == null) return false
        if (current == prepared) return true
        if (current.href != prepared.href) return false
        // Blank highlights count as absent, so two blank texts never match each other.
        val currentExact = current.text.highlight?.takeIf { it.isNotBlank() }
        val preparedExact = prepared.text.highlight?.takeIf { it.isNotBlank() }
        val exactMatch = currentExact != null && currentExact == preparedExact
        val currentCss = current.locations.otherLocations["cssSelector"] as? String
        val preparedCss = prepared.locations.otherLocations["cssSelector"] as? String
        val cssMatch = currentCss != null && currentCss == preparedCss
        return exactMatch || cssMatch
    }

    private suspend fun startPlaybackAt(locator: Locator, autoPlay: Boolean) {
        autoPlayEnabled = false
        commitVoiceSelection()
        mediaService.postToQueue {
            avatarStateFlow.value = AvatarState.Started
            Logger.d(TAG, "_ttsPlayStateChange when start:${avatarStateFlow.value}")
        }

        // Marks the target while the navigator is built. Both the null-navigator path and the
        // finally block clear it.
        preparingLocator.value = locator
        val playbackMode = resolvePlaybackMode()
        Logger.d(
            TAG,
            "PLAY_REBUILD startPlaybackAt autoPlay=$autoPlay playbackMode=$playbackMode locator=${locator.toJSON()}"
        )
        // Remote chunk playback is handled by its own controller and never builds a local
        // navigator.
        if (playbackMode == TtsPlaybackMode.REMOTE_CHUNK) {
            chunkTtsController().open(locator, autoPlay)
            return
        }

        val nav = initializeNavigator(locator)
        // On init failure the avatar goes back to Idle and an error event is sent instead of
        // throwing.
        if (nav == null) {
            Logger.e(TAG, "startPlaybackAt: generateTtsNavigator returned null")
            preparingLocator.value = null
            avatarStateFlow.value = AvatarState.Idle
            eventChannel.trySend(TtsEvent.ErrorEvent(TtsException.SessionOpenException(IllegalStateException("TTS navigator init failed"))))
            playbackJob = null
            return
        }

        try {
            Logger.d(TAG, "start openSession in tts view model")
            mediaService.openSession(publication.metadata.identifier ?: "", nav, publication)
        } catch (e: Exception) {
            Logger.e(TAG, "open session exception:${e.message}")
            // The session did not take the navigator, so it is closed here.
            nav.close()
            eventChannel.trySend(TtsEvent.ErrorEvent(TtsException.SessionOpenException(e)))
            playbackJob = null
            return
        } finally {
            preparingLocator.value = null
        }

        val isInValneTroFlow = ServiceLocator.get(ValneTroService::class.java).isValneTroEnabledFlow.value
        Logger.d(TAG, "start play autoPlay=$autoPlay isInValneTroFlow=$isInValneTroFlow")
        // During the voice-clone flow the session opens paused even when autoPlay is requested.
        if (autoPlay && !isInValneTroFlow) {
            nav.play()
        } else {
            nav.pause()
        }
        Logger.d(TAG, "played")
    }

    private fun findVoiceItem(
        voiceItems: List<VoiceItem>,
        voiceId: String,
        source: String
    ): VoiceItem.BaseVoiceItem? {
        // Lookup order: exact id among base voices first, then a local voice whose plain name
        // equals the id.
        voiceItems.filterIsInstance<VoiceItem.BaseVoiceItem>()
            .firstOrNull { it.voiceId == voiceId }
            ?.let { return it }

        val localItems = voiceItems.filterIsInstance<VoiceItem.LocalVoiceItem>()
        localItems.firstOrNull { it.localVoice.name == voiceId }?.let { localVoice ->
            Logger.w(
                TAG,
                "currentSelectedVoiceChange $source restored legacy local voice name=$voiceId"
            )
            return localVoice
        }
        // Last resort is a local voice whose name followed by "|" appears anywhere in the id. For
        // example, the id "v1|x" falls back to local voice "v1".
        localItems.firstOrNull { voiceId.contains("${it.localVoice.name}|") }?.let { localVoice ->
            Logger.w(
                TAG,
                "currentSelectedVoiceChange $source downgraded unavailable local voice id=$voiceId to name=${localVoice.localVoice.name}"
            )
            return localVoice
        }
        return null
    }

    private fun isRecentDuplicate(locator: Locator): Boolean {
        val now = System.currentTimeMillis()
        val last = lastLocatorAndTime
        // A repeated locator counts as a duplicate only within 500 ms of its first sighting.
        // Duplicates do not refresh the timestamp.
        return if (last != null && last.first == locator && now - last.second < 500) {
            true
        } else {
            // Only a new locator, or one outside the window, updates the elapsed-time flow and the
            // stored pair.
            elapsedTimeFlow.value = now
            lastLocatorAndTime = Pair(locator, now)
            false
        }
    }

    private fun startRemoteVoiceListInitialization() {
        // Only the first caller flips the flag and launches the load. Nothing here resets it, so
        // later calls just log and return.
        if (!completionPending.compareAndSet(false, true)) {
            Logger.d(TAG, "remote voice list initialization already started")
            return
        }
        scope.launch {
            Logger.d(TAG, "start remote voice list initialization independent from Android TTS")
            initRemoteVoiceList()
        }
    }

}
