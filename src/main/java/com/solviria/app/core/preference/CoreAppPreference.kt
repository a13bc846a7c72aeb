package com.solviria.app.core.preference

import android.content.Context

/** App-wide settings kept on the device: the speech server the debug page chose. */
class CoreAppPreference(context: Context) {
    // The debug page's store and keys (DebugViewModel writes them).
    private val prefs = context.getSharedPreferences("debug_settings", Context.MODE_PRIVATE)

    /** The chosen TtsServerConfig's name, or null. */
    fun getTtsServerConfig(): String? = prefs.getString("tts_server", null)

    fun getTtsServerCustomHost(): String? = prefs.getString("tts_host", null)

    fun getTtsServerCustomPort(): String? = prefs.getString("tts_port", null)
}
