/*
 * Registers a receiver for the becoming-noisy broadcast while enabled, and forwards each such
 * broadcast to the listener. setEnabled tracks the registration in registered, so repeating the
 * current value does nothing. Unregistering happens only after a matching register.
 */
package audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager

/**
 * Tells the listener when audio is about to come out of the speaker (headphones unplugged).
 */
class AudioBecomingNoisyManager(context: Context, private val listener: Listener) {

    interface Listener {
        fun onAudioBecomingNoisy()
    }

    /**
     * Registration goes through the application context, so it does not depend on the lifetime of
     * the context passed in.
     */
    private val context = context.applicationContext
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts with any other action are ignored.
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) listener.onAudioBecomingNoisy()
        }
    }

    fun setEnabled(enabled: Boolean) {
        // Early return keeps the receiver from being registered twice, or unregistered while not
        // registered.
        if (enabled == registered) return
        if (enabled) {
            context.registerReceiver(receiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        } else {
            context.unregisterReceiver(receiver)
        }
        registered = enabled
    }
}
