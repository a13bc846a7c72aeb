package com.solviria.reader.nativ.navigator

/** Whether a locator's position is exact enough to be saved as reading progress. */
object NativeProgressPersistencePolicy {
    /**
     * TXT positions need the chapter and its char offset; EPUB positions need a CFI or the
     * native chapter start position.
     */
    fun hasPrecisePosition(isTxtBook: Boolean, otherLocations: Map<String, Any?>): Boolean =
        if (isTxtBook) {
            (otherLocations["nativeChapterIndex"] ?: otherLocations["chapterIndex"]) is Number &&
                (otherLocations["nativeChapterStartPos"] ?: otherLocations["charOffsetInChapter"]) is Number
        } else {
            !(otherLocations["partialCfi"] as? String).isNullOrEmpty() ||
                !(otherLocations["completeCfi"] as? String).isNullOrEmpty() ||
                otherLocations["nativeChapterStartPos"] is Number
        }
}
