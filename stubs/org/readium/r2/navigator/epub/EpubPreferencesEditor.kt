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
import editors.SpacingEditor
import editors.SpacingPreference

/**
 * Takes only the preferences, unlike Readium's editor, which also takes the publication's metadata
 * and defaults; each preference here has no fallback, so an unset one has a null effectiveValue
 * rather than the value the settings resolve to.
 */
class EpubPreferencesEditor(initialPreferences: EpubPreferences) :
    PreferencesEditor<EpubPreferences>, FontPreferencesEditor, SpacingEditor<Any?, EpubPreferences> {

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

    // The spacings, each in the range the reader's spacing page offers.
    private fun spacing(range: ClosedFloatingPointRange<Double>, get: (EpubPreferences) -> Double?, put: EpubPreferences.(Double?) -> EpubPreferences): SpacingPreference =
        object : SpacingPreference, Preference<Double> by field(get, put) { override fun range() = range }

    override val lineSpacingPref = spacing(0.8..2.5, { it.lineHeight }) { copy(lineHeight = it) }
    override val paragraphSpacingPref = spacing(0.0..2.0, { it.paragraphSpacing }) { copy(paragraphSpacing = it) }
    override val characterSpacingPref = spacing(0.0..1.0, { it.letterSpacing }) { copy(letterSpacing = it) }
    override val wordSpacingPref = spacing(0.0..1.0, { it.wordSpacing }) { copy(wordSpacing = it) }
    override val marginPref = spacing(0.0..4.0, { it.pageMargins }) { copy(pageMargins = it) }

    override val isFontFamilyEditable: Boolean get() = preferences.publisherStyles != true
    override val fontFamily: Preference<FontFamilyName> =
        field({ p -> p.fontFamily?.let { FontFamilyName(it) } }) { copy(fontFamily = it?.name) }
}
