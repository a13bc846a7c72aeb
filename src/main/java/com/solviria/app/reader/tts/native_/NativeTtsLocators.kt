/*
 * Stores chapter positions in a Locator's otherLocations and reads them back. createLocations
 * writes the chapter index and character range. getChapterIndex recovers the index.
 */
package com.solviria.app.reader.tts.native_

import org.readium.r2.shared.publication.Locator

fun createLocations(
    chapterIndex: Int,
    charStart: Int,
    charEnd: Int,
    progression: Double,
    totalProgression: Double,
): Locator.Locations {
    // Position is one-based, so chapter 0 becomes position 1.
    return Locator.Locations(
        progression = progression,
        totalProgression = totalProgression,
        position = chapterIndex + 1,
        otherLocations = mapOf(
            "nativeChapterIndex" to chapterIndex,
            "nativeChapterStartPos" to charStart,
            "nativeChapterEndPos" to charEnd,
        ),
    )
}

fun getChapterIndex(locator: Locator, chapterCount: Int): Int? {
    val idx = (locator.locations.otherLocations["nativeChapterIndex"] as? Number)?.toInt()
    // A missing, non-numeric or out-of-range value falls through to the plain chapterIndex key.
    // Null is returned only when neither key holds an index below chapterCount.
    if (idx != null && idx in 0 until chapterCount) return idx

    // Fallback for locators that only carry a plain chapterIndex.
    val legacyIdx = (locator.locations.otherLocations["chapterIndex"] as? Number)?.toInt()
    if (legacyIdx != null && legacyIdx in 0 until chapterCount) return legacyIdx

    return null
}
