// Stand-in for the Readium toolkit's MediaType (not served): a parsed type/subtype.
package org.readium.r2.shared.util.mediatype

class MediaType private constructor(val type: String, val subtype: String) {
    override fun toString(): String = "$type/$subtype"
    override fun equals(other: Any?): Boolean = other is MediaType && other.toString() == toString()
    override fun hashCode(): Int = toString().hashCode()

    /** Same type and subtype, "*" matching any. */
    fun matches(other: MediaType?): Boolean = other != null &&
        (type == "*" || other.type == "*" || type == other.type) &&
        (subtype == "*" || other.subtype == "*" || subtype == other.subtype)

    /** HTML or XHTML. */
    val isHtml: Boolean get() = matches(HTML) || matches(XHTML)

    companion object {
        operator fun invoke(string: String): MediaType? {
            // Parameters after ';' are dropped here, unlike Readium's MediaType, which keeps them
            // and weighs them in equals and matches.
            val parts = string.substringBefore(';').trim().lowercase().split('/')
            if (parts.size != 2 || parts.any { it.isBlank() }) return null
            return MediaType(parts[0], parts[1])
        }

        val PDF = MediaType("application", "pdf")
        val TEXT = MediaType("text", "plain")
        val HTML = MediaType("text", "html")
        val XHTML = MediaType("application", "xhtml+xml")
        val EPUB = MediaType("application", "epub+zip")
    }
}
