/*
 * Matches a chosen locale to a voice locale by language, ignoring case. A missing country on
 * either side matches any country: en matches en-US, but en-GB does not.
 */
package com.solviria.app.reader.utils

import java.util.Locale

object LocaleMatcher {
    /** Same language; the countries must agree where both name one. */
    fun matches(selectedLocale: Locale?, voiceLocale: Locale?): Boolean {
        if (selectedLocale == null || voiceLocale == null) return false
        if (!selectedLocale.language.equals(voiceLocale.language, ignoreCase = true)) return false
        return selectedLocale.country.isEmpty() || voiceLocale.country.isEmpty() ||
            selectedLocale.country.equals(voiceLocale.country, ignoreCase = true)
    }
}
