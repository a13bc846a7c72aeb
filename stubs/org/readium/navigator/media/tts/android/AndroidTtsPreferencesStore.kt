// Stand-in for the Readium toolkit's Android TTS preferences serializer and store filters (not
// served): the values as JSON, language and voices by their tags.
package org.readium.navigator.media.tts.android

import org.json.JSONObject
import org.readium.r2.navigator.preferences.PreferencesFilter
import org.readium.r2.navigator.preferences.PreferencesSerializer
import org.readium.r2.shared.util.Language

object AndroidTtsPreferencesSerializer : PreferencesSerializer<AndroidTtsPreferences> {
    override fun serialize(preferences: AndroidTtsPreferences): String = JSONObject().apply {
        preferences.language?.let { put("language", it.code) }
        preferences.pitch?.let { put("pitch", it) }
        preferences.speed?.let { put("speed", it) }
        preferences.voices?.let { voices ->
            put("voices", JSONObject().apply { voices.forEach { (lang, id) -> put(lang.code, id.value) } })
        }
    }.toString()

    override fun deserialize(text: String): AndroidTtsPreferences {
        val json = JSONObject(text)
        val voices = json.optJSONObject("voices")?.let { v ->
            v.keys().asSequence().associate { Language(it) to AndroidTtsEngine.Voice.Id(v.getString(it)) }
        }
        return AndroidTtsPreferences(
            language = json.optString("language").takeIf { it.isNotEmpty() }?.let { Language(it) },
            voices = voices,
            pitch = if (json.has("pitch")) json.getDouble("pitch") else null,
            speed = if (json.has("speed")) json.getDouble("speed") else null,
        )
    }
}

/** What the shared (all books) store keeps: the voices, pitch and speed, not the book's language. */
object AndroidTtsSharedPreferencesFilter : PreferencesFilter<AndroidTtsPreferences> {
    override fun filter(preferences: AndroidTtsPreferences) = preferences.copy(language = null)
}

/** Mends a stored value: pitch and speed are kept within what the system voice takes. */
class AndroidTtsPreferencesNormalizer : PreferencesFilter<AndroidTtsPreferences> {
    override fun filter(preferences: AndroidTtsPreferences) = preferences.copy(
        pitch = preferences.pitch?.coerceIn(0.1, 4.0),
        speed = preferences.speed?.coerceIn(0.1, 4.0),
    )
}
