// Stand-in for the Readium EPUB navigator's preferences editor (not served): each preference reads
// and sets one field of the preferences being edited.
package org.readium.r2.navigator.epub

import epub.FontPreferencesEditor
import org.readium.r2.navigator.preferences.Preference
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.preferences.TextAlign
import org.readium.r2.navigator.preferences.fieldPreference
import color.ColorConverter
import preferences.FontFamilyName

class EpubPreferencesEditor(initialPreferences: EpubPreferences) :
    PreferencesEditor<EpubPreferences>, FontPreferencesEditor {

    override var preferences: EpubPreferences = initialPreferences
        private set

    override fun clear() {
        preferences = EpubPreferences()
    }

    private fun <T> field(get: (EpubPreferences) -> T?, put: EpubPreferences.(T?) -> EpubPreferences) =
        fieldPreference({ preferences }, { preferences = it }, get, put)

    val textAlign: Preference<TextAlign> = field({ it.textAlign }) { copy(textAlign = it) }
    val scroll: Preference<Boolean> = field({ it.scroll }) { copy(scroll = it) }
    val tapPageTurn: Preference<Boolean> = field({ it.tapPageTurn }) { copy(tapPageTurn = it) }
    val oneHandMode: Preference<Boolean> = field({ it.oneHandMode }) { copy(oneHandMode = it) }
    val backgroundColor: Preference<ColorConverter> =
        field({ p -> p.backgroundColor?.let(::ColorConverter) }) { copy(backgroundColor = it?.int) }
    val textColor: Preference<ColorConverter> =
        field({ p -> p.textColor?.let(::ColorConverter) }) { copy(textColor = it?.int) }
    val selectionBackgroundColor: Preference<ColorConverter> =
        field({ p -> p.selectionBackgroundColor?.let(::ColorConverter) }) { copy(selectionBackgroundColor = it?.int) }

    override val isFontFamilyEditable: Boolean get() = preferences.publisherStyles != true
    override val fontFamily: Preference<FontFamilyName> =
        field({ p -> p.fontFamily?.let { FontFamilyName(it) } }) { copy(fontFamily = it?.name) }
}
