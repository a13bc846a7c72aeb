/*
 * Loads each debug choice from one SharedPreferences file when the view model is built, and writes
 * a choice back whenever it changes. Each setter queues the write first, then updates the matching
 * LiveData.
 */
package com.solviria.app.page.debug

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.env.Environment

/** The debug page's choices (environment, speech server, custom host and port), kept on disk. */
class DebugViewModel(context: Context) : BaseViewModel() {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The stored name is matched against the enum entries; a missing or unknown name falls back to
     * PRODUCTION.
     */
    private val _environment = MutableLiveData(
        Environment.entries.firstOrNull { it.name == prefs.getString(KEY_ENV, null) } ?: Environment.PRODUCTION
    )
    val environment: LiveData<Environment> = _environment

    /**
     * Uses the same lookup as the environment, with NONE as the fallback.
     */
    private val _ttsServerConfig = MutableLiveData(
        TtsServerConfig.entries.firstOrNull { it.name == prefs.getString(KEY_TTS, null) } ?: TtsServerConfig.NONE
    )
    val ttsServerConfig: LiveData<TtsServerConfig> = _ttsServerConfig

    /**
     * orEmpty keeps the value a non-null String, matching the LiveData's type.
     */
    private val _customHost = MutableLiveData(prefs.getString(KEY_HOST, "").orEmpty())
    val customHost: LiveData<String> = _customHost

    private val _customPort = MutableLiveData(prefs.getString(KEY_PORT, "").orEmpty())
    val customPort: LiveData<String> = _customPort

    /** The checks echo the current value back; only a change is stored. */
    fun selectEnvironment(env: Environment) {
        if (_environment.value == env) return
        // apply() writes to disk in the background, so the LiveData updates without waiting for
        // the write.
        prefs.edit().putString(KEY_ENV, env.name).apply()
        _environment.value = env
    }

    fun selectTtsServerConfig(config: TtsServerConfig) {
        if (_ttsServerConfig.value == config) return
        prefs.edit().putString(KEY_TTS, config.name).apply()
        _ttsServerConfig.value = config
    }

    fun saveCustomTtsServer(host: String, port: String) {
        // Both keys go into one edit, so they are committed together.
        prefs.edit().putString(KEY_HOST, host).putString(KEY_PORT, port).apply()
        _customHost.value = host
        _customPort.value = port
    }

    private companion object {
        const val PREFS = "debug_settings"
        const val KEY_ENV = "environment"
        const val KEY_TTS = "tts_server"
        const val KEY_HOST = "tts_host"
        const val KEY_PORT = "tts_port"
    }
}
