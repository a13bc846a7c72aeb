/*
 * Bridges a TtsPlayer to the Media3 player interface that BaseMediaSessionAdapter exposes to a
 * media session. Two coroutines collect the player state and the playback-parameters flow. Each
 * keeps the value it saw last and passes the old and new values to the base class, which decides
 * what changed. The read overrides answer queries from the flows' current values. Play, pause,
 * speed, skip and stop requests go to the player or to the constructor callbacks. Releasing the
 * session cancels the scope, which ends both collectors and any skip still running.
 */
package org.readium.navigator.media.tts.session

import android.app.Application
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.readium.navigator.media.common.BaseMediaSessionAdapter
import org.readium.navigator.media.tts.TtsEngine
import org.readium.navigator.media.tts.TtsPlayer

/**
 * The Media3 player a media session drives: it plays, pauses and skips the [TtsPlayer], and
 * reports its state, the reading order item being read and the speed.
 */
internal class TtsSessionAdapter<E : TtsEngine.TtsError>(
    application: Application,
    private val ttsPlayer: TtsPlayer<*, *, E, *>,
    playlistMetadata: MediaMetadata,
    mediaItems: List<MediaItem>,
    private val onStop: () -> Unit,
    private val playbackParametersState: StateFlow<PlaybackParameters>,
    private val updatePlaybackParameters: (PlaybackParameters) -> Unit,
    private val mapEngineError: (E) -> PlaybackException,
    private val mediaItemIndex: () -> Int = { 0 },
) : BaseMediaSessionAdapter(application, mediaItems, playlistMetadata, availableCommands = optionalCommands) {

    // MainScope runs on the main dispatcher, so the collectors and the skip coroutines all run on
    // the main thread.
    private val scope = MainScope()
    // A StateFlow first delivers its current value, so the first collected state is compared with
    // an identical previous state.
    private var lastState = ttsPlayer.state.value
    private var lastParameters = playbackParametersState.value

    init {
        scope.launch {
            ttsPlayer.state.collect { state ->
                val previous = lastState
                lastState = state
                updateStateAndNotify(
                    previous.toPlaybackState(), previous.playWhenReady, previous.toError(),
                    state.toPlaybackState(), state.playWhenReady, state.toError(),
                )
            }
        }
        scope.launch {
            playbackParametersState.collect {
                val previous = lastParameters
                lastParameters = it
                updatePlaybackParametersChanged(previous, it)
            }
        }
    }

    // A failure maps to STATE_IDLE, and toError carries the error separately. For example,
    // Buffering maps to STATE_BUFFERING with a null error.
    private fun TtsPlayer.State.toPlaybackState(): Int = when (playbackState) {
        TtsPlayer.PlaybackState.Ready -> Player.STATE_READY
        TtsPlayer.PlaybackState.Buffering -> Player.STATE_BUFFERING
        TtsPlayer.PlaybackState.Ended -> Player.STATE_ENDED
        is TtsPlayer.PlaybackState.Failure -> Player.STATE_IDLE
    }

    // The cast to E is unchecked. Every state other than Failure yields null.
    @Suppress("UNCHECKED_CAST")
    private fun TtsPlayer.State.toError(): PlaybackException? =
        (playbackState as? TtsPlayer.PlaybackState.Failure)?.let { mapEngineError(it.error as E) }

    override fun readPlayWhenReady(): Boolean = ttsPlayer.state.value.playWhenReady

    override fun readPlaybackState(): Int = ttsPlayer.state.value.toPlaybackState()

    override fun readPlayerError(): PlaybackException? = ttsPlayer.state.value.toError()

    override fun readPlaybackParameters(): PlaybackParameters = playbackParametersState.value

    override fun readCurrentMediaItemIndex(): Int = mediaItemIndex()

    // Only play and pause reach the player. No seek exists here.
    override fun setPlayWhenReadyInternal(playWhenReady: Boolean) {
        if (playWhenReady) ttsPlayer.play() else ttsPlayer.pause()
    }

    override fun setPlaybackParametersInternal(playbackParameters: PlaybackParameters) =
        updatePlaybackParameters(playbackParameters)

    // Runs in the scope, so this returns before the move to the next utterance finishes.
    override fun onSkipRequested() {
        scope.launch { ttsPlayer.nextUtterance() }
    }

    override fun onPreviousRequested() {
        scope.launch { ttsPlayer.previousUtterance() }
    }

    override fun onStopInternal() = onStop()

    // After this, state and speed changes are no longer passed to the base class.
    override fun onReleaseSession() {
        scope.cancel()
    }
}
