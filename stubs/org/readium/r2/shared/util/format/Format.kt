// Stand-in for the Readium toolkit's Format and Specification (not served).
package org.readium.r2.shared.util.format

import org.readium.r2.shared.util.mediatype.MediaType

interface Specification {
    object Txt : Specification
    object Pdf : Specification
    object Epub : Specification
    object Zip : Specification
}

data class Format(val specifications: Set<Specification>, val mediaType: MediaType, val fileExtension: String) {
    fun conformsTo(specification: Specification): Boolean = specification in specifications
}
