// Stand-in for the Readium Pdfium adapter's preferences (not served): the scroll axis and the gap
// between pages, their serializer, store filters and editor.
package org.readium.adapter.pdfium.navigator

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.readium.r2.navigator.preferences.Axis
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.Preference
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.preferences.PreferencesFilter
import org.readium.r2.navigator.preferences.PreferencesSerializer
import org.readium.r2.navigator.preferences.fieldPreference
import color.ColorConverter
import settings.PreferencesModel

@Serializable
data class PdfiumPreferences(
    val scrollAxis: Axis? = null,
    val pageSpacing: Double? = null,
    val backgroundColor: Int? = null,
    val selectionColor: Int? = null,
) : PreferencesModel.Preferences<PdfiumPreferences>, Configurable.Preferences<PdfiumPreferences> {
    override fun plus(other: PdfiumPreferences) =
        PdfiumPreferences(
            other.scrollAxis ?: scrollAxis, other.pageSpacing ?: pageSpacing,
            other.backgroundColor ?: backgroundColor, other.selectionColor ?: selectionColor,
        )
}

object PdfiumPreferencesSerializer : PreferencesSerializer<PdfiumPreferences> {
    private val json = Json { ignoreUnknownKeys = true }
    override fun serialize(preferences: PdfiumPreferences): String = json.encodeToString(PdfiumPreferences.serializer(), preferences)
    override fun deserialize(text: String): PdfiumPreferences = json.decodeFromString(PdfiumPreferences.serializer(), text)
}

/** The shared (all books) store keeps every value. */
object PdfiumSharedPreferencesFilter : PreferencesFilter<PdfiumPreferences> {
    override fun filter(preferences: PdfiumPreferences) = preferences
}

/** Mends a stored value: a negative page gap counts as none. */
class PdfiumPreferencesNormalizer : PreferencesFilter<PdfiumPreferences> {
    override fun filter(preferences: PdfiumPreferences) =
        preferences.copy(pageSpacing = preferences.pageSpacing?.coerceAtLeast(0.0))
}

class PdfiumPreferencesEditor(initialPreferences: PdfiumPreferences) : PreferencesEditor<PdfiumPreferences> {
    override var preferences: PdfiumPreferences = initialPreferences
        private set

    override fun clear() {
        preferences = PdfiumPreferences()
    }

    val scrollAxis: Preference<Axis> =
        fieldPreference({ preferences }, { preferences = it }, { it.scrollAxis }) { copy(scrollAxis = it) }

    /** The board behind the pages. */
    val backgroundColor: Preference<ColorConverter> =
        fieldPreference({ preferences }, { preferences = it }, { p -> p.backgroundColor?.let(::ColorConverter) }) { copy(backgroundColor = it?.int) }

    /** The tint of selected text, as an ARGB int. */
    val selectionColor: Preference<Int> =
        fieldPreference({ preferences }, { preferences = it }, { it.selectionColor }) { copy(selectionColor = it) }
}
