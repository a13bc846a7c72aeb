package com.solviria.reader.nativ.navigator

/** When a book is short enough to lay out every chapter exactly, and in which order. */
object ShortBookExactPaginationPolicy {
    /** Most pages a book may have for exact pagination. */
    const val PAGE_BUDGET = 500

    /** The current chapter's pages times the chapter count stays within [PAGE_BUDGET]. */
    fun isProjectedPageCountEligible(currentChapterPages: Int, chapterCount: Int): Boolean =
        currentChapterPages.toLong() * chapterCount <= PAGE_BUDGET

    /**
     * Chapters from [centerIndex] outwards (next before previous); exact chapters are skipped unless
     * they are counted neighbours still to be loaded.
     */
    fun chapterLayoutOrder(
        chapterCount: Int,
        centerIndex: Int,
        exactChapters: Set<Int>,
        countedNeighbours: Set<Int>,
    ): List<Int> {
        val order = ArrayList<Int>(chapterCount)
        for (distance in 0 until chapterCount) {
            val candidates = if (distance == 0) listOf(centerIndex) else listOf(centerIndex + distance, centerIndex - distance)
            for (index in candidates) {
                if (index !in 0 until chapterCount) continue
                if (index in exactChapters && index !in countedNeighbours) continue
                order += index
            }
        }
        return order
    }
}
