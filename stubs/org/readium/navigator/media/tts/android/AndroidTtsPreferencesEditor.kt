// Stand-in for the Readium toolkit's AndroidTtsPreferencesEditor (not served): edits the system
// voice's preferences for a publication.
package org.readium.navigator.media.tts.android

import org.readium.r2.navigator.preferences.PreferencesEditor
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
}
