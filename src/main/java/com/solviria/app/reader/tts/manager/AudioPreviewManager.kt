/*
 * Plays short audio previews from a URL through an ExoPlayer and reports play and progress state
 * to both the onStateChange callback and Reader's TTS state. playPreview rebuilds the player if
 * stopPreview has released it, registers a Reader callback that stops playback, and loads the URL
 * in a coroutine on the given scope. After that the player listener takes over: a ready player
 * that is set to play starts a 100 ms polling loop reporting position as a 0..1 fraction, and
 * ending, idling, pausing or an error report a stopped state. stopPlayback only halts the current
 * item, while stopPreview also releases the player, the loudness enhancer and the Reader callback.
 */
package com.solviria.app.reader.tts.manager

import android.content.Context
import android.media.audiofx.LoudnessEnhancer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.solviria.app.reader.Reader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import logging.Logger
import kotlin.math.log10

/**
 * volumeMultiplier above 1 is split between player volume capped at 1 and a LoudnessEnhancer gain,
 * and onStateChange receives isPlaying and the progress fraction.
 */
class AudioPreviewManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val volumeMultiplier: Float = 2.0f,
    private val onStateChange: (Boolean, Float) -> Unit,
    private val onPlaybackError: ((String) -> Unit)? = null
) {
    /**
     * Replaced by playPreview once playerReleased is set, so listener code must read the current
     * player, not a copy.
     */
    private var player: ExoPlayer = createNewPlayer()
    private var playPreviewJob: Job? = null
    private var progressJob: Job? = null
    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * Non-null while a Reader callback is registered, which blocks a second registration until
     * stopPreview clears it.
     */
    private var progressTaskId: Int? = null
    private var playerReleased: Boolean = false
    private var onFinished: (() -> Unit)? = null

    companion object

    /**
     * Always releases the previous enhancer first, so a new audio session never keeps the old one
     * attached, and leaves none when there is no boost or the session id is 0.
     */
    private fun applyVolumeBoost(audioSessionId: Int) {
        val multiplier = volumeMultiplier.coerceAtLeast(0f)
        loudnessEnhancer?.release()
        loudnessEnhancer = null

        if (multiplier <= 1f || audioSessionId == 0) {
            return
        }

        // Target gain in millibels: 20 * log10(multiplier) dB * 100
        val gainMb = (log10(multiplier) * 2000f).toInt().coerceAtLeast(0)
        // With the default multiplier 2, gainMb is 602, about 6 dB, and a failed creation is
        // logged and leaves loudnessEnhancer null instead of throwing.
        loudnessEnhancer = runCatching {
            LoudnessEnhancer(audioSessionId).apply {
                setTargetGain(gainMb)
                setEnabled(true)
            }
        }.onSuccess {
            Logger.info(
                "AudioPreviewManager",
                "applyVolumeBoost multiplier=$multiplier, audioSessionId=$audioSessionId, gainMb=$gainMb"
            )
        }.onFailure { error ->
            Logger.error("AudioPreviewManager", "Failed to apply volume boost", error)
        }.getOrNull()
    }

    private fun createNewPlayer(): ExoPlayer {
        return ExoPlayer.Builder(context)
            .setAudioAttributes(AudioAttributes.DEFAULT, true)
            .setHandleAudioBecomingNoisy(true)
            .build().apply {
                // Player volume stays within 0..1; anything above is applied by the loudness enhancer
                setVolume(volumeMultiplier.coerceAtMost(1f))
                addListener(object : Player.Listener {
                    // Each new audio session gets the boost applied again.
                    override fun onAudioSessionIdChanged(audioSessionId: Int) {
                        applyVolumeBoost(audioSessionId)
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_READY -> {
                                // A player that becomes ready while paused does not start polling.
                                if (playWhenReady) {
                                    // Cancelling the previous loop keeps only one poller running.
                                    progressJob?.cancel()
                                    progressJob = scope.launch {
                                        // The loop also exits by itself once playback stops, even
                                        // without cancellation.
                                        while (isActive && isPlaying) {
                                            dispatchPlaybackState(
                                                isPlaying = true,
                                                progress = computeProgressFraction(),
                                                url = extractMediaUrl(this@apply)
                                            )
                                            delay(100)
                                        }
                                    }
                                }
                            }

                            Player.STATE_ENDED -> {
                                progressJob?.cancel()
                                // Natural end reports full progress before onFinished runs.
                                dispatchPlaybackState(false, 1f, null)
                                onFinished?.invoke()
                            }

                            Player.STATE_IDLE -> {
                                dispatchPlaybackState(false, 0f, null)
                            }
                        }
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        if (!isPlaying) {
                            progressJob?.cancel()
                            // Pausing keeps the current fraction rather than resetting it to 0.
                            dispatchPlaybackState(false, computeProgressFraction(), null)
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        Logger.error("AudioPreviewManager", "Preview playback error", error)
                        progressJob?.cancel()
                        dispatchPlaybackState(false, 0f, null)
                        // Falls back to a fixed message when the exception has none.
                        onPlaybackError?.invoke(error.message ?: "preview playback failed")
                    }
                })
            }
    }

    /**
     * Every state change goes to both the constructor callback and the global Reader TTS state.
     */
    private fun dispatchPlaybackState(isPlaying: Boolean, progress: Float, url: String?) {
        onStateChange(isPlaying, progress)
        Reader.setTtsState(if (isPlaying) PlaybackState.Playing(url ?: "") else PlaybackState.Stopped)
    }

    private fun scheduleProgressUpdates() {
        if (progressTaskId != null) return
        // The registered callback stops playback but keeps the player.
        progressTaskId = Reader.registerCallback { stopPlayback() }
    }

    /**
     * For example, position 1000 ms of 4000 ms gives 0.25, and a duration that is not positive, as
     * while still unknown, gives 0.
     */
    private fun computeProgressFraction(): Float {
        val durationMs = player.duration
        val positionMs = player.currentPosition
        return if (durationMs > 0) {
            (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }
    }

    private fun extractMediaUrl(player: Player): String? {
        return player.currentMediaItem?.localConfiguration?.uri?.toString()
    }

    fun playPreview(url: String) {
        Logger.info("AudioPreviewManager", "playPreview: url=$url")
        scheduleProgressUpdates()
        if (playerReleased) {
            player = createNewPlayer()
            playerReleased = false
        }
        playPreviewJob?.cancel()
        progressJob?.cancel()

        playPreviewJob = scope.launch {
            try {
                // Stopping and clearing first keeps the previous preview from continuing under the
                // new one.
                player.stop()
                player.clearMediaItems()
                player.setMediaItem(MediaItem.fromUri(url))
                player.prepare()
                player.playWhenReady = true
                // Playing is reported at once with progress 0, before the player reaches READY.
                dispatchPlaybackState(true, 0f, url)
            } catch (e: Exception) {
                Logger.error("AudioPreviewManager", "Failed to play preview", e)
                // Any failure falls back to a full teardown, so the next playPreview builds a new
                // player.
                stopPreview()
            }
        }
    }

    fun stopPreview() {
        playPreviewJob?.cancel()
        progressJob?.cancel()
        loudnessEnhancer?.release()
        loudnessEnhancer = null
        // Release and the stopped report happen only once, however many times this is called.
        if (!playerReleased) {
            player.release()
            playerReleased = true
            dispatchPlaybackState(false, 0f, null)
        }
        Reader.unregisterCallback(progressTaskId)
        // Cleared so the next playPreview registers a fresh callback.
        progressTaskId = null
    }

    /**
     * The listener runs only when playback reaches its natural end.
     */
    fun setOnFinished(listener: (() -> Unit)?) {
        onFinished = listener
    }

    fun stopPlayback() {
        playPreviewJob?.cancel()
        progressJob?.cancel()
        player.stop()
        // Reports the fraction read after stopping, keeping the player and Reader callback for
        // reuse.
        dispatchPlaybackState(false, computeProgressFraction(), null)
    }
}
