// Stand-in for the Readium navigator's preference defaults (not served).
package settings

import org.readium.r2.navigator.preferences.Theme

object PreferenceDefaults {
    /** The theme a fresh preferences value starts with. */
    fun defaultValue(): Theme = Theme.LIGHT
}
