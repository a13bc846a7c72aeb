/*
 * Binds the Android TTS preference type to a PreferencesManagerFactory by passing the shared
 * DataStore along with the library's serializer, shared-preferences filter, a new normalizer and a
 * default-constructed AndroidTtsPreferences as the starting value.
 */
package com.solviria.app.reader.preference

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesNormalizer
import org.readium.navigator.media.tts.android.AndroidTtsSharedPreferencesFilter
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesSerializer

/**
 * Callers supply only the DataStore; every other constructor argument is fixed here.
 */
class AndroidTtsPreferencesFactory(
    dataStore: DataStore<Preferences>
) : PreferencesManagerFactory<AndroidTtsPreferences>(
    dataStore = dataStore,
    clazz = AndroidTtsPreferences::class,
    serializer = AndroidTtsPreferencesSerializer,
    mutablePreferences = AndroidTtsSharedPreferencesFilter,
    preferencesMutator = AndroidTtsPreferencesNormalizer(),
    initial = AndroidTtsPreferences()
)
