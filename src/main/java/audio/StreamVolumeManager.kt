/*
 * Controls one audio stream through the system AudioManager, starting with the music stream. The
 * volume getters query the system on every read, so they also see changes made elsewhere. Each
 * change is made with no flags, then the resulting level and mute state are read back and posted
 * to the listener on the handler. A stream type change is posted the same way, and release clears
 * all pending posts.
 */
package audio

import android.content.Context
import android.media.AudioManager
import android.os.Handler

/**
 * Reads and changes the volume of one audio stream, and reports changes made to it through this
 * manager.
 */
class StreamVolumeManager(context: Context, private val handler: Handler, private val listener: Listener) {

    interface Listener {
        fun onStreamTypeChanged(streamType: Int)
        fun onStreamVolumeChanged(streamVolume: Int, streamMuted: Boolean)
    }

    private val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var streamType = AudioManager.STREAM_MUSIC

    val minVolume: Int get() = audioManager.getStreamMinVolume(streamType)
    val maxVolume: Int get() = audioManager.getStreamMaxVolume(streamType)
    val volume: Int get() = audioManager.getStreamVolume(streamType)
    val isMuted: Boolean get() = audioManager.isStreamMute(streamType)

    fun setStreamType(streamType: Int) {
        // An unchanged type returns early, so the listener hears only real switches.
        if (this.streamType == streamType) return
        this.streamType = streamType
        handler.post { listener.onStreamTypeChanged(streamType) }
    }

    fun increaseVolume() = adjust(AudioManager.ADJUST_RAISE)

    fun decreaseVolume() = adjust(AudioManager.ADJUST_LOWER)

    fun setMuted(muted: Boolean) = adjust(if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE)

    fun setVolume(volume: Int) {
        // Out-of-range values are dropped with no callback: with a range of 0 to 15, setVolume(16)
        // changes nothing.
        if (volume < minVolume || volume > maxVolume) return
        audioManager.setStreamVolume(streamType, volume, 0)
        notifyVolume()
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun adjust(direction: Int) {
        audioManager.adjustStreamVolume(streamType, direction, 0)
        notifyVolume()
    }

    private fun notifyVolume() {
        // These values are read now, not inside the post, so the callback gets the state right
        // after this change.
        val volume = volume
        val muted = isMuted
        handler.post { listener.onStreamVolumeChanged(volume, muted) }
    }
}
