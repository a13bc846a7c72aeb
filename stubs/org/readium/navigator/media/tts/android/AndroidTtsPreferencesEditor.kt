// Stand-in for the Readium toolkit's AndroidTtsPreferencesEditor (not served): edits the system
// voice's preferences for a publication.
package org.readium.navigator.media.tts.android

import org.readium.r2.navigator.preferences.Preference
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.preferences.RangePreference
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.publication.Metadata

class AndroidTtsPreferencesEditor(
    initialPreferences: AndroidTtsPreferences,
    private val publicationMetadata: Metadata,
    private val defaults: AndroidTtsDefaults,
) : PreferencesEditor<AndroidTtsPreferences> {

    override var preferences: AndroidTtsPreferences = initialPreferences
        private set

    override fun clear() {
        preferences = AndroidTtsPreferences()
    }

    val language: Preference<Language?> = object : Preference<Language?> by preference({ it.language }, { p, v -> p.copy(language = v) }) {
        // As the engine resolves it: the book's language, else the device's.
        override val effectiveValue get() = value ?: defaults.language ?: publicationMetadata.language ?: Language(java.util.Locale.getDefault())
    }
    val pitch: RangePreference<Double?> = preference({ it.pitch }) { p, v -> p.copy(pitch = v) }
    val speed: RangePreference<Double?> = preference({ it.speed }) { p, v -> p.copy(speed = v) }
    val voices: Preference<Map<Language, AndroidTtsEngine.Voice.Id>> =
        preference({ it.voices }) { p, v -> p.copy(voices = v) }

    /**
     * Preferences built here define no effectiveValue, so an unset pitch or speed has a null
     * effective value, whereas Readium's editor resolves an unset one to a default.
     */
    private fun <T> preference(read: (AndroidTtsPreferences) -> T?, write: (AndroidTtsPreferences, T?) -> AndroidTtsPreferences) =
        object : RangePreference<T> {
            override val value: T? get() = read(preferences)
            override fun set(value: T?) { preferences = write(preferences, value) }
        }
}
