/*
 * Exposes a chunked read-aloud session to the Media3 media session so that system controls and
 * notifications can drive it. The adapter presents one fixed media item titled from the book. In
 * init it mirrors the session's playback state and playing flag into Player state codes. Transport
 * commands go two ways: play, pause, stop and release are forwarded to the session, while previous
 * and next are sent to the caller's text-unit callbacks. The two cached fields hold the last
 * reported values, so each notification can carry both the old and the new state. The mirroring
 * runs for as long as the given coroutine scope is active.
 */
package com.solviria.app.reader.tts.chunk

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import logging.Logger
import org.readium.navigator.media.common.BaseMediaSessionAdapter
import avatar.AvatarState

internal class ChunkMedia3PlayerAdapter(
    context: Context,
    private val session: ChunkTtsSession,
    coroutineScope: CoroutineScope,
    title: String?,
    private val onPreviousTextUnit: () -> Boolean,
    private val onNextTextUnit: () -> Boolean
) : BaseMediaSessionAdapter(
    context,
    listOf(
        MediaItem.Builder()
            .setMediaId("readin_chunk_tts")
            .setMediaMetadata(MediaMetadata.Builder().setTitle(normalizeTitle(title)).build())
            .build()
    ),
    MediaMetadata.Builder().setTitle(normalizeTitle(title)).build(),
    availableCommands = defaultCommands
) {
    /**
     * The command set holds only the base class's optional commands; nothing chunk-specific is
     * added.
     */
    private companion object {
        val defaultCommands: Player.Commands =
            Player.Commands.Builder()
                .addAll(BaseMediaSessionAdapter.optionalCommands)
                .build()

        /**
         * Null or blank titles, including whitespace-only ones, become the fixed fallback. The
         * same normalized title is used for both the media item and the playlist metadata.
         */
        private fun normalizeTitle(title: String?): String {
            return title?.takeUnless { it.isBlank() } ?: "Example Reader TTS"
        }

        // 映射为 Player 的播放状态码
        val AvatarState.playerCode: Int
            get() = when (this) {
                // Playing and Paused both map to STATE_READY, so a controller sees pause only
                // through playWhenReady, which comes from isPlayingFlow. Error and Ended both map
                // to STATE_ENDED, and any other state maps to STATE_IDLE.
                AvatarState.Loading -> Player.STATE_BUFFERING
                AvatarState.Playing,
                AvatarState.Paused -> Player.STATE_READY
                AvatarState.Error,
                AvatarState.Ended -> Player.STATE_ENDED
                else -> Player.STATE_IDLE
            }
    }

    /**
     * Seeded from the session's current values so that the first notification compares against the
     * real starting state rather than a default.
     */
    private var currentState: AvatarState = session.playbackState.value
    private var playWhenReady: Boolean = session.isPlayingFlow.value

    init {
        // combine emits again whenever either flow changes, so a pause that leaves the state at
        // READY still notifies.
        combine(session.playbackState, session.isPlayingFlow) { state, isPlaying -> state to isPlaying }
            .onEach { pair ->
                val (newState, newPlayWhenReady) = pair
                // The cached old values are passed before the new ones, so the base class receives
                // each transition as a before and after pair.
                updateStateAndNotify(
                    currentState.playerCode,
                    playWhenReady,
                    null,
                    newState.playerCode,
                    newPlayWhenReady,
                    null
                )
                // The caches are updated only after notifying; swapping the order would report
                // every change as a no-op.
                currentState = newState
                playWhenReady = newPlayWhenReady
            }
            .launchIn(coroutineScope)
    }

    override fun applyVolumeMultiplier(volumeMultiplier: Float) {
        val state = session.playbackState.value
        val currentPlayWhenReady = session.isPlayingFlow.value
        Logger.i(
            tag = "ChunkMedia3PlayerAdapter",
            message = "media control onAudioFocusVolumeMultiplierChanged=$volumeMultiplier, state=$state, currentPlayWhenReady=$currentPlayWhenReady"
        )
        // Only the volume is scaled here; playback state is left unchanged.
        session.setAudioFocusVolumeMultiplier(volumeMultiplier)
    }

    override fun onPrepareSession() {
        val state = session.playbackState.value
        val playWhenReady = session.isPlayingFlow.value
        Logger.i(
            tag = "ChunkMedia3PlayerAdapter",
            message = "media control onPrepare, state=$state, playWhenReady=$playWhenReady"
        )
        val state1 = session.playbackState.value
        // The current state is passed as both old and new, which re-announces it to Media3 without
        // signalling a transition.
        updateStateAndNotify(
            state1.playerCode,
            session.isPlayingFlow.value,
            null,
            state1.playerCode,
            session.isPlayingFlow.value,
            null
        )
    }

    override fun onReleaseSession() {
        val state = session.playbackState.value
        val playWhenReady = session.isPlayingFlow.value
        Logger.i(
            tag = "ChunkMedia3PlayerAdapter",
            message = "media control onRelease, state=$state, playWhenReady=$playWhenReady"
        )
        // Releasing the media session stops the read-aloud session, the same as a stop command.
        session.stop()
    }

    override fun onPreviousRequested() {
        val state = session.playbackState.value
        val playWhenReady = session.isPlayingFlow.value
        Logger.i(
            tag = "ChunkMedia3PlayerAdapter",
            message = "media control onSeekBack, state=$state, playWhenReady=$playWhenReady"
        )
        // The callback's Boolean result is ignored, so a failed move to the previous unit gives no
        // feedback.
        onPreviousTextUnit()
    }

    override fun onSkipRequested() {
        val state = session.playbackState.value
        val playWhenReady = session.isPlayingFlow.value
        Logger.i(
            tag = "ChunkMedia3PlayerAdapter",
            message = "media control onSeekForward, state=$state, playWhenReady=$playWhenReady"
        )
        onNextTextUnit()
    }

    override fun seekToNextMediaItemInternal() {
        val state = session.playbackState.value
        val playWhenReady = session.isPlayingFlow.value
        Logger.i(
            tag = "ChunkMedia3PlayerAdapter",
            message = "media control onSeekToNextMediaItem, state=$state, playWhenReady=$playWhenReady"
        )
        // There is only one media item, so skipping to the next media item is also treated as a
        // move to the next text unit.
        onNextTextUnit()
    }

    override fun seekToPreviousMediaItemInternal() {
        val state = session.playbackState.value
        val playWhenReady = session.isPlayingFlow.value
        Logger.i(
            tag = "ChunkMedia3PlayerAdapter",
            message = "media control onSeekToPreviousMediaItem, state=$state, playWhenReady=$playWhenReady"
        )
        onPreviousTextUnit()
    }

    override fun setPlayWhenReadyInternal(playWhenReady: Boolean) {
        val state = session.playbackState.value
        val currentPlayWhenReady = session.isPlayingFlow.value
        Logger.i(
            tag = "ChunkMedia3PlayerAdapter",
            message = "media control onSetPlayWhenReady=$playWhenReady, state=$state, currentPlayWhenReady=$currentPlayWhenReady"
        )
        // No state is pushed here; the resulting state change reaches Media3 later through the
        // flows observed in init.
        if (playWhenReady) {
            session.resume()
        } else {
            session.pause()
        }
    }

    override fun onStopInternal() {
        val state = session.playbackState.value
        val playWhenReady = session.isPlayingFlow.value
        Logger.i(
            tag = "ChunkMedia3PlayerAdapter",
            message = "media control onStop, state=$state, playWhenReady=$playWhenReady"
        )
        session.stop()
    }

    /**
     * Only the Loading state counts as loading, matching its mapping to STATE_BUFFERING.
     */
    override fun readIsLoading(): Boolean = session.playbackState.value == AvatarState.Loading

    override fun readPlayWhenReady(): Boolean = session.isPlayingFlow.value

    override fun readPlaybackState(): Int = session.playbackState.value.playerCode
}
