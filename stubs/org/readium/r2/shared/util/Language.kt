// Stand-in for the Readium toolkit's Language (not served): a BCP 47 language tag.
package org.readium.r2.shared.util

import java.util.Locale

class Language(code: String) {
    val code: String = code.replace('_', '-')
    val locale: Locale get() = Locale.forLanguageTag(code)

    /** The language without its region, e.g. "en" for "en-US". */
    fun removeRegion(): Language = Language(code.substringBefore('-'))

    override fun equals(other: Any?): Boolean = other is Language && other.code.equals(code, ignoreCase = true)
    override fun hashCode(): Int = code.lowercase().hashCode()
    override fun toString(): String = code

    constructor(locale: Locale) : this(locale.toLanguageTag())
}
