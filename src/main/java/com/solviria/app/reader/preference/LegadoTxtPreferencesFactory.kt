/*
 * Uses the same wiring as the EPUB factory but is typed for LegadoTxtPreferences: it reuses the
 * EPUB serializer, filter and normalizer, passes EpubPreferences::class as the class, and supplies
 * a positional initial value and background converters for the Legado type.
 */
package com.solviria.app.reader.preference

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import org.readium.adapter.txtlegado.navigator.LegadoTxtPreferences
import org.readium.r2.navigator.epub.EpubPreferencesSerializer
import org.readium.r2.navigator.epub.EpubPreferencesNormalizer
import org.readium.r2.navigator.epub.EpubSharedPreferencesFilter
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.preferences.TextAlign
import settings.PreferenceDefaults

class LegadoTxtPreferencesFactory(
    dataStore: DataStore<Preferences>
) : PreferencesManagerFactory<LegadoTxtPreferences>(
    dataStore = dataStore,
    clazz = EpubPreferences::class,
    serializer = EpubPreferencesSerializer,
    mutablePreferences = EpubSharedPreferencesFilter,
    preferencesMutator = EpubPreferencesNormalizer(),
    initial = LegadoTxtPreferences(
        null, null, null, null, null, null,
        PreferenceDefaults.defaultValue(),
        1.0, 1.0, false,
        null, null,
        0.0,
        null,
        1.6,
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
         * Extracts only the background image and opacity; the ReaderBackgroundPreferences init
         * check throws IllegalArgumentException if that opacity is outside 0.0..1.0.
         */
        private fun toBackgroundPreferences(it: LegadoTxtPreferences) =
            ReaderBackgroundPreferences(
                backgroundImage = it.backgroundImage,
                backgroundImageOpacity = it.backgroundImageOpacity
            )

        /**
         * Replaces both background fields, nulls included, and copy carries the rest of the Legado
         * preferences over unchanged.
         */
        private fun withBackgroundPreferences(
            preferences: LegadoTxtPreferences,
            readerBackgroundPreferences: ReaderBackgroundPreferences
        ) =
            preferences.copy(
                backgroundImage = readerBackgroundPreferences.backgroundImage,
                backgroundImageOpacity = readerBackgroundPreferences.backgroundImageOpacity
            )
    }
}
