package epub

import org.readium.r2.navigator.preferences.Preference
import preferences.FontFamilyName

/** A preferences editor whose font family can be chosen. */
interface FontPreferencesEditor {
    /** False where the book's own fonts must stay. */
    val isFontFamilyEditable: Boolean
    val fontFamily: Preference<FontFamilyName>
}
