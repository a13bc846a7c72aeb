/*
 * Drives one ChunkSdkPlaybackController, created in open, and publishes its state as an
 * AvatarState flow. Failures go out as TtsException values on eventsFlow. resume, pause,
 * restartFrom and the navigation calls act on the controller and do nothing, or return false,
 * until open has run. isPlayingFlow follows resume, pause and stop, and is cleared when playback
 * fails or ends. The started flag separates the first start from later resumes, and it decides
 * whether Idle means Ended. close resets the controller, drops it and cancels the scope, so a
 * closed session does not play again.
 */
package com.solviria.app.reader.tts.chunk

import android.content.Context
import avatar.AvatarState
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.tts.ReadifyTtsSdkConfigurator
import com.solviria.app.reader.tts.TtsException
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedMode
import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * One chunk read-aloud run over a publication: opens the text, drives [ChunkSdkPlaybackController]
 * and shows its state as the avatar's play state and a play-when-ready flag.
 */
class ChunkTtsSession(
    private val context: Context,
    private val publication: Publication,
    private val bookId: String?,
    private val selectedVoiceItem: VoiceItem?,
    private val feedMode: ChunkFeedMode,
    private val ssmlFallbackModelNumber: String?,
    private val runtimeConfig: ChunkTtsRuntimeConfig,
    voiceSpeedRate: Float,
    private val contentSessionFactory: (suspend (Locator?) -> TtsContentSession)? = null,
) {
    /**
     * SupervisorJob keeps one failing child from cancelling the state collector launched in open.
     * close cancels the whole scope.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val mutablePlaybackState = MutableStateFlow<AvatarState>(AvatarState.Idle)
    val playbackState: StateFlow<AvatarState> = mutablePlaybackState.asStateFlow()

    private val mutableIsPlaying = MutableStateFlow(false)
    val isPlayingFlow: StateFlow<Boolean> = mutableIsPlaying.asStateFlow()

    /**
     * receiveAsFlow hands each error to a single collector. trySend in onControllerState never
     * suspends, and it drops the error when the buffer is full.
     */
    private val events = Channel<TtsException>(Channel.BUFFERED)
    val eventsFlow: Flow<TtsException> = events.receiveAsFlow()

    /**
     * The voice name is the selected base voice's id when it is not blank, otherwise
     * ssmlFallbackModelNumber. When both are missing, the default bean's voice is kept.
     */
    private val voiceBean = ReadifyTtsSdkConfigurator.buildDefaultVoiceBean().apply {
        val voiceId = (selectedVoiceItem as? VoiceItem.BaseVoiceItem)?.voiceId
        (voiceId?.takeIf { it.isNotBlank() } ?: ssmlFallbackModelNumber)?.let { voiceName = it }
        speed = voiceSpeedRate
    }

    private var controller: ChunkSdkPlaybackController? = null
    private var startLocator: Locator? = null
    private var started = false

    /** Where the chunk being spoken stands, and the word in it. */
    val locator: StateFlow<Locator?> get() = controller?.locator ?: MutableStateFlow(null)
    /**
     * As with locator, reading this before open yields a new null flow each time, not the
     * controller's.
     */
    val tokenState: StateFlow<TtsHighlightMapper.MappedHighlight?>
        get() = controller?.tokenState ?: MutableStateFlow(null)

    suspend fun open(initialLocator: Locator?, autoPlay: Boolean) {
        // start may be null when no locator is given and the reading order is empty.
        val start = initialLocator ?: publication.readingOrder.firstOrNull()?.let { publication.locatorFromLink(it) }
        // The factory session is used when a factory is given. Otherwise a Readium content session
        // is opened at start, and it is left unopened when start is null.
        val contentSession = contentSessionFactory?.invoke(start)
            ?: ReadiumTtsContentSession().also { session -> start?.let { session.open(publication, it) } }
        // The publication's language comes first, then the selected voice's locale, then "zh".
        val language = publication.metadata.language?.code
            ?: (selectedVoiceItem as? VoiceItem.BaseVoiceItem)?.locale?.language ?: "zh"
        val newController = ChunkSdkPlaybackController(
            context, contentSession, scope, bookId, language, feedMode, runtimeConfig, voiceBean,
        )
        // The controller is assigned before the collector is launched and before the autoPlay
        // resume, since resume returns early while it is null.
        controller = newController
        startLocator = start
        scope.launch { newController.state.collect { onControllerState(it) } }
        if (autoPlay) resume()
    }

    private fun onControllerState(state: ChunkSdkPlaybackController.PlaybackState) {
        // Idle means Ended only after a start. For example, Idle on a fresh session stays Idle,
        // while Idle after resume becomes Ended.
        mutablePlaybackState.value = when (state) {
            ChunkSdkPlaybackController.PlaybackState.Idle -> if (started) AvatarState.Ended else AvatarState.Idle
            ChunkSdkPlaybackController.PlaybackState.Buffering -> AvatarState.Loading
            ChunkSdkPlaybackController.PlaybackState.Playing -> AvatarState.Playing
            ChunkSdkPlaybackController.PlaybackState.Paused -> AvatarState.Paused
            is ChunkSdkPlaybackController.PlaybackState.Failed -> {
                mutableIsPlaying.value = false
                events.trySend(TtsException.ChunkPlaybackError(state.message))
                AvatarState.Error
            }
        }
        // Clearing started here means the next resume starts again from startLocator instead of
        // flushing a finished session.
        if (state == ChunkSdkPlaybackController.PlaybackState.Idle && started) {
            started = false
            mutableIsPlaying.value = false
        }
    }

    fun resume() {
        val controller = controller ?: return
        mutableIsPlaying.value = true
        // Later resumes flush the existing session. The first resume starts the controller at
        // startLocator, which may be null.
        if (started) {
            controller.flushSession()
        } else {
            started = true
            controller.startFromLocator(startLocator)
        }
    }

    fun pause() {
        mutableIsPlaying.value = false
        controller?.pause()
    }

    fun stop() {
        mutableIsPlaying.value = false
        started = false
        controller?.reset()
    }

    /** Restarts reading at [locator], playing only when it was playing. */
    fun restartFrom(locator: Locator) {
        // startLocator is always updated, so a session not yet started begins at the new place on
        // its next resume.
        startLocator = locator
        if (started) controller?.restartFromLocator(locator)
    }

    fun navigateNext(onResult: (ChunkSdkPlaybackController.ChunkPacketNavigationResult) -> Unit): Boolean =
        controller?.navigateNext(onResult) ?: false

    fun navigatePrevious(onResult: (ChunkSdkPlaybackController.ChunkPacketNavigationResult) -> Unit): Boolean =
        controller?.navigatePrevious(onResult) ?: false

    fun updatePlaySpeed(speed: Float) {
        // The bean keeps the speed for later starts, and the proxy applies it to the session
        // already running.
        voiceBean.speed = speed
        ChunkSessionProxy.setSpeechRate(speed)
    }

    fun setAudioFocusVolumeMultiplier(volumeMultiplier: Float) {
        controller?.setAudioFocusVolumeMultiplier(volumeMultiplier)
    }

    fun close() {
        Logger.d("ChunkTtsSession", "close started=$started")
        // The controller is reset only if playback was started.
        if (started) controller?.reset()
        started = false
        mutableIsPlaying.value = false
        controller = null
        scope.cancel()
    }
}
