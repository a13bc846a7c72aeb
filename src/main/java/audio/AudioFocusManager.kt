/*
 * Requests focus through one cached AudioFocusRequest built from the media3 attributes, and
 * records the result in hasFocus. transientLoss is set between a transient loss and the next gain.
 * updatePlayerState is the player's entry point: it gives up focus when playback is idle, ended or
 * paused, and otherwise requests focus and returns the command to apply. Focus callbacks run on
 * the handler and send their commands back through the listener. setAudioAttributes drops focus
 * and the cached request whenever the attributes change.
 */
package audio

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import androidx.media3.common.AudioAttributes
import androidx.media3.common.Player

/**
 * Holds audio focus while the player wants to play, and turns focus changes into player commands:
 * -1 do not play, 0 wait for a later focus gain, 1 play when ready. A loss that allows ducking
 * lowers the volume instead.
 */
class AudioFocusManager(context: Context, private val handler: Handler, private val listener: Listener) {

    interface Listener {
        fun applyVolumeMultiplier(volumeMultiplier: Float)
        fun executePlayerCommand(playerCommand: Int)
    }

    private val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var audioAttributes: AudioAttributes? = null
    private var focusRequest: AudioFocusRequest? = null
    private var hasFocus = false
    private var transientLoss = false

    /**
     * Each change is posted onto handler, so the state updates below run on that handler's thread.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        handler.post {
            when (change) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    hasFocus = true
                    transientLoss = false
                    listener.applyVolumeMultiplier(1f)
                    listener.executePlayerCommand(PLAYER_COMMAND_PLAY_WHEN_READY)
                }
                // 0.2 is the ducked volume; full volume returns only with a gain, and neither flag
                // changes here.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> listener.applyVolumeMultiplier(0.2f)
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    // While this flag is set and focus is still held, updatePlayerState answers 0
                    // instead of requesting again.
                    transientLoss = true
                    listener.executePlayerCommand(PLAYER_COMMAND_WAIT_FOR_CALLBACK)
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    // A permanent loss releases the request, so a later updatePlayerState asks
                    // afresh.
                    abandonFocus()
                    listener.executePlayerCommand(PLAYER_COMMAND_DO_NOT_PLAY)
                }
            }
        }
    }

    /** Null attributes mean focus is not handled, and the player may always play. */
    fun setAudioAttributes(audioAttributes: AudioAttributes?) {
        // Equal attributes keep both the held focus and the cached request.
        if (this.audioAttributes == audioAttributes) return
        abandonFocus()
        this.audioAttributes = audioAttributes
        // Forgets the request so the next requestFocus builds one with the new attributes.
        focusRequest = null
    }

    fun updatePlayerState(playWhenReady: Boolean, playbackState: Int): Int {
        // For example, playWhenReady true with STATE_ENDED gives up focus and returns 1, while any
        // paused state returns -1.
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !playWhenReady) {
            abandonFocus()
            return if (playWhenReady) PLAYER_COMMAND_PLAY_WHEN_READY else PLAYER_COMMAND_DO_NOT_PLAY
        }
        // Waiting on a transient loss returns 0 without making a new request.
        if (hasFocus && transientLoss) return PLAYER_COMMAND_WAIT_FOR_CALLBACK
        return if (requestFocus()) PLAYER_COMMAND_PLAY_WHEN_READY else PLAYER_COMMAND_DO_NOT_PLAY
    }

    fun release() {
        abandonFocus()
    }

    private fun requestFocus(): Boolean {
        // Null attributes skip the request and report focus as granted.
        val attributes = audioAttributes ?: return true
        if (hasFocus) return true
        // The request is built once and reused, so abandonAudioFocusRequest receives the same
        // object that was requested.
        val request = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attributes.audioAttributesV21.audioAttributes)
            .setOnAudioFocusChangeListener(focusListener, handler)
            .build()
            .also { focusRequest = it }
        // Any result other than granted counts as having no focus.
        hasFocus = audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        return hasFocus
    }

    private fun abandonFocus() {
        // Without focus there is nothing to abandon, so repeated calls and release do not reach
        // the audio manager.
        if (!hasFocus) return
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        hasFocus = false
        transientLoss = false
    }

    companion object {
        /**
         * The values match the commands in the class comment: -1 do not play, 0 wait, 1 play when
         * ready.
         */
        const val PLAYER_COMMAND_DO_NOT_PLAY = -1
        const val PLAYER_COMMAND_WAIT_FOR_CALLBACK = 0
        const val PLAYER_COMMAND_PLAY_WHEN_READY = 1
    }
}
