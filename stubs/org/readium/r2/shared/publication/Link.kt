// Stand-in for the Readium toolkit's Link and Properties (not served).
package org.readium.r2.shared.publication

import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/** A link to a resource of a publication: reading order items and table of contents entries. */
data class Link(
    val href: Url,
    val mediaType: MediaType? = null,
    val title: String? = null,
    val properties: Properties = Properties(),
    val children: List<Link> = emptyList(),
) {
    /** The link's href and fragment-free locator at its start. */
    fun url(): Url = href
}

/** Free-form properties of a link. */
data class Properties(val otherProperties: Map<String, Any?> = emptyMap()) {
    operator fun get(key: String): Any? = otherProperties[key]
}

data class LocalizedString(val string: String) {
    override fun toString(): String = string
}

data class Contributor(val name: String)
