/*
 * Wraps an AndroidTtsPreferencesEditor and forwards its preferences, language, pitch, speed and
 * clear to it. It also exposes a single voice preference built from the wrapped per-language voice
 * map. That preference reads and writes only the map entry for the language in effect when this
 * editor is constructed.
 */
package com.solviria.app.reader.tts

import logging.Logger
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.r2.shared.util.Language
import org.readium.r2.navigator.preferences.Preference as o_2
import org.readium.r2.navigator.preferences.PreferencesEditor as q_2
import org.readium.r2.navigator.preferences.RangePreference as u_2
import org.readium.r2.navigator.preferences.map

class LocalTtsPreferencesEditor(
    private val androidTtsPreferenceEditor: AndroidTtsPreferencesEditor,
    private val availableVoices: Set<AndroidTtsEngine.Voice>
) : q_2<AndroidTtsPreferences> {

    override val preferences: AndroidTtsPreferences get() {
        return androidTtsPreferenceEditor.preferences

    }

    /**
     * Builds a new map and leaves the receiver untouched. A null value removes the key and any
     * other value sets it, so copying {en=A} with (en, null) gives {}.
     */
    private fun <K, V> Map<K, V>.copyMapWithEntry(key: K, value: V?): Map<K, V> =
        buildMap<K, V> {
            putAll(this@copyMapWithEntry)
            if (value == null) {
                remove(key)
            } else {
                put(key, value)
            }
        }

    private val languageFlow: o_2<Language?> = androidTtsPreferenceEditor.language
    private val pitchFlow: u_2<Double?> = androidTtsPreferenceEditor.pitch

    val speedFlow: u_2<Double?> = androidTtsPreferenceEditor.speed

    val voiceFlow: o_2<AndroidTtsEngine.Voice.Id?>

    init {
        // 语音偏好按构造时的当前语言读写
        val currentLanguage = languageFlow.effectiveValue?.removeRegion()
        Logger.d("LocalTtsPreferencesEditor", "currentLanguage:${currentLanguage}")
        // The getter yields null when no language is known. The setter writes the whole map back,
        // unchanged in that case.
        voiceFlow = androidTtsPreferenceEditor.voices.map(
            { voices: Map<Language, AndroidTtsEngine.Voice.Id> ->
                currentLanguage?.let { voices[it] }
            },
            { voice: AndroidTtsEngine.Voice.Id? ->
                val voices = androidTtsPreferenceEditor.voices.value.orEmpty()
                if (currentLanguage == null) voices else voices.copyMapWithEntry(currentLanguage, voice)
            }
        )
    }

    /**
     * Clears the wrapped editor, which includes the voice map behind voiceFlow.
     */
    override fun clear() = androidTtsPreferenceEditor.clear()

    /** [speedFlow] and [voiceFlow] under the names the read-aloud screens use. */
    val speed: u_2<Double?> get() = speedFlow
    val voice: o_2<AndroidTtsEngine.Voice.Id?> get() = voiceFlow

    companion object
}
