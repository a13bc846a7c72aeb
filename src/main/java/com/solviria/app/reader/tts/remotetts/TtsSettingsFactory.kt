/*
 * Turns user TTS preferences into concrete settings, filling each missing value from the
 * publication, then the Android defaults, then a fixed fallback.
 */
package com.solviria.app.reader.tts.remotetts

import com.solviria.app.reader.utils.extensions.resolveLanguage
import java.util.Locale
import org.readium.navigator.media.tts.android.AndroidTtsDefaults
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.util.Language

class TtsSettingsFactory(
    private val metadata: Metadata,
    private val defaults: AndroidTtsDefaults
) : RemoteTtsEngine.SettingsResolver {

    /**
     * Language falls back from the preference to the publication's resolved language, then the
     * defaults and finally the device locale; overrideContentLanguage is true only when the user
     * picked a language. Speed and pitch fall back to 1.0 and voices to an empty map.
     */
    override fun resolve(preferences: AndroidTtsPreferences): AndroidTtsSettings =
        AndroidTtsSettings(
            language = preferences.language
                ?: metadata.language?.resolveLanguage()?.let { Language(it) }
                ?: defaults.language
                ?: Language(Locale.getDefault()),
            overrideContentLanguage = preferences.language != null,
            speed = preferences.speed ?: defaults.speed ?: 1.0,
            pitch = preferences.pitch ?: defaults.pitch ?: 1.0,
            voices = preferences.voices ?: mapOf()
        )
}
