/*
 * Wires PDFium preferences into PreferencesManagerFactory with the adapter's serializer, shared
 * filter and a new normalizer, starting from PdfiumPreferences(null, 12.0).
 */
package com.solviria.app.reader.preference

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import org.readium.adapter.pdfium.navigator.PdfiumPreferences
import org.readium.adapter.pdfium.navigator.PdfiumPreferencesNormalizer
import org.readium.adapter.pdfium.navigator.PdfiumSharedPreferencesFilter
import org.readium.adapter.pdfium.navigator.PdfiumPreferencesSerializer

/**
 * The initial value is positional, so the null and 12.0 must stay in the PdfiumPreferences
 * constructor order.
 */
class PdfiumPreferencesFactory(
    dataStore: DataStore<Preferences>
) : PreferencesManagerFactory<PdfiumPreferences>(
    dataStore = dataStore,
    clazz = PdfiumPreferences::class,
    serializer = PdfiumPreferencesSerializer,
    mutablePreferences = PdfiumSharedPreferencesFilter,
    preferencesMutator = PdfiumPreferencesNormalizer(),
    initial = PdfiumPreferences(null, 12.0)
)
