/*
 * Sorts reader fonts by import time, then by name.
 */
package com.solviria.app.reader.preference

import com.solviria.app.reader.data.model.ReaderFont

/** Newest import first; ties by name. */
class ReaderFontComparator : Comparator<ReaderFont> {
    /**
     * Passing b before a makes the later importedAt come first; a zero result falls through to
     * comparing names.
     */
    override fun compare(a: ReaderFont, b: ReaderFont): Int =
        compareValuesBy(b, a, { it.importedAt }).takeIf { it != 0 } ?: a.fontName.compareTo(b.fontName)
}
