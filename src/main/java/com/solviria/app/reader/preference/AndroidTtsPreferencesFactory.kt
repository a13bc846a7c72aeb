package com.solviria.app.reader.preference

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.d0_2
import org.readium.navigator.media.tts.android.e0_2
import org.readium.navigator.media.tts.android.h0_2

/**
 * Factory for TTS preference managers on the given DataStore, starting from a default-constructed
 * AndroidTtsPreferences.
 */
class AndroidTtsPreferencesFactory(
    dataStore: DataStore<Preferences>
) : PreferencesManagerFactory<AndroidTtsPreferences>(
    dataStore = dataStore,
    clazz = AndroidTtsPreferences::class,
    serializer = h0_2,
    mutablePreferences = e0_2,
    preferencesMutator = d0_2(),
    initial = AndroidTtsPreferences()
)
