package com.solviria.app.reader.preference

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import org.readium.adapter.pdfium.navigator.PdfiumPreferences
import org.readium.adapter.pdfium.navigator.h1_2
import org.readium.adapter.pdfium.navigator.i1_2
import org.readium.adapter.pdfium.navigator.l1_2

/**
 * The initial PdfiumPreferences leaves its first constructor argument null and passes 12.0 as its
 * second.
 */
class PdfiumPreferencesFactory(
    dataStore: DataStore<Preferences>
) : PreferencesManagerFactory<PdfiumPreferences>(
    dataStore = dataStore,
    clazz = PdfiumPreferences::class,
    serializer = l1_2,
    mutablePreferences = i1_2,
    preferencesMutator = h1_2(),
    initial = PdfiumPreferences(null, 12.0)
)
