// Stand-in for the Readium HTML locator extensions (not served): the EPUB CFI parts kept in a
// locator's locations.
package org.readium.r2.shared.publication.html

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil

/** The package (spine item) part of the CFI, e.g. "/6/4". */
val Locator.Locations.packagePath: String? get() = otherLocations["packagePath"] as? String

/** The in-document part of the CFI, a point or a range. */
val Locator.Locations.partialCfi: String? get() = otherLocations["partialCfi"] as? String

/** The whole CFI: an "epubcfi(" fragment, the kept complete CFI, else built from its two parts. */
val Locator.Locations.completeCfi: String?
    get() {
        fragments.firstOrNull { it.startsWith("epubcfi(") }?.let { return it }
        (otherLocations["completeCfi"] as? String)?.takeIf { it.isNotBlank() }?.let { return it }
        val path = packagePath?.takeIf { it.isNotBlank() } ?: return null
        val partial = partialCfi?.takeIf { it.isNotBlank() } ?: return null
        return CFIUtil.completeCfi(path, partial)
    }
