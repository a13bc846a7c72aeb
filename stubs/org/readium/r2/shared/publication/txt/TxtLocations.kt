// Stand-in for the Readium TXT extensions (not served): char ranges kept in a link's properties
// and a locator's locations.
package org.readium.r2.shared.publication.txt

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Properties

val Properties.startOffset: Long? get() = (this["startOffset"] as? Number)?.toLong()
val Properties.endOffset: Long? get() = (this["endOffset"] as? Number)?.toLong()

/** The reading order index the locator points into. */
val Locator.Locations.resourceIndex: Int? get() = (otherLocations["resourceIndex"] as? Number)?.toInt()

/** The char offset in that reading order item. */
val Locator.Locations.resourcePosition: Int? get() = (otherLocations["resourcePosition"] as? Number)?.toInt()

/** The char offset in the chapter where the locator's text starts. */
val Locator.Locations.charOffsetInChapter: Int? get() = (otherLocations["charOffsetInChapter"] as? Number)?.toInt()
