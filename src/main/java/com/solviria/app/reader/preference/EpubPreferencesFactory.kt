/*
 * Configures a PreferencesManagerFactory for EPUB preferences with the library serializer, filter
 * and normalizer, a fully positional initial value, and two functions that move the background
 * image and its opacity between EpubPreferences and ReaderBackgroundPreferences.
 */
package com.solviria.app.reader.preference

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.epub.EpubPreferencesNormalizer
import org.readium.r2.navigator.epub.EpubPreferencesSerializer
import org.readium.r2.navigator.epub.EpubSharedPreferencesFilter
import org.readium.r2.navigator.preferences.TextAlign
import settings.PreferenceDefaults

class EpubPreferencesFactory(
    dataStore: DataStore<Preferences>
) : PreferencesManagerFactory<EpubPreferences>(
    dataStore = dataStore,
    clazz = EpubPreferences::class,
    serializer = EpubPreferencesSerializer,
    mutablePreferences = EpubSharedPreferencesFilter,
    preferencesMutator = EpubPreferencesNormalizer(),
    initial = EpubPreferences(
        null, null, null, null, null, null,
        PreferenceDefaults.defaultValue(),
        1.0, 1.0, false,
        null, null,
        0.0,
        null,
        1.5,
        1.0, 1.0, 1.0,
        false,
        null, null, null,
        TextAlign.JUSTIFY,
        null, null, null, null, null,
        0.0
    ),
    toBackgroundPreferences = ::toBackgroundPreferences,
    withBackgroundPreferences = ::withBackgroundPreferences
) {
    companion object {

        /**
         * Builds a new ReaderBackgroundPreferences, so an EpubPreferences whose opacity lies
         * outside 0.0..1.0 (for example 1.3) makes this throw IllegalArgumentException.
         */
        private fun toBackgroundPreferences(it: EpubPreferences) =
            ReaderBackgroundPreferences(
                backgroundImage = it.backgroundImage,
                backgroundImageOpacity = it.backgroundImageOpacity
            )

        /**
         * Both fields are overwritten, nulls included, so passing ReaderBackgroundPreferences()
         * clears the image and opacity while copy keeps every other setting.
         */
        private fun withBackgroundPreferences(
            preferences: EpubPreferences,
            readerBackgroundPreferences: ReaderBackgroundPreferences
        ) =
            preferences.copy(
                backgroundImage = readerBackgroundPreferences.backgroundImage,
                backgroundImageOpacity = readerBackgroundPreferences.backgroundImageOpacity
            )
    }
}
