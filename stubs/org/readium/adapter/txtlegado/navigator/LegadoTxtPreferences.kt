// Stand-in for the Legado TXT navigator adapter's preferences (not served): the same values as the
// EPUB navigator's, kept under its class name by the app's factory.
package org.readium.adapter.txtlegado.navigator

typealias LegadoTxtPreferences = org.readium.r2.navigator.epub.EpubPreferences

typealias LegadoTxtPreferencesEditor = org.readium.r2.navigator.epub.EpubPreferencesEditor
/** The Legado TXT navigator's settings (the values it draws with; none is read here). */
class LegadoTxtSettings : org.readium.r2.navigator.preferences.Configurable.Settings

/** The Legado TXT engine for a context (the stand-in navigator draws plain text, no engine). */
class LegadoTxtEngineProvider(val context: android.content.Context)
