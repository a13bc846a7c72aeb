package com.solviria.reader.nativ.navigator

/**
 * Keeps the book-wide page numbering steady: recorded chapter page counts are published into the
 * model that display indices, totals and seeks read only outside a user interaction, so numbers do
 * not jump while the user drags or seeks. Chapters below the highest recorded one that have no
 * count yet are taken as [defaultPagesPerChapter] pages.
 */
class StablePageCountController(private val defaultPagesPerChapter: Int) {

    data class SeekTarget(val chapterIndex: Int, val pageOffset: Int, val displayPageIndex: Int)

    private val counts = sortedMapOf<Int, Int>()
    private val exact = mutableSetOf<Int>()
    private var published: Map<Int, Int> = emptyMap()
    private var dirty = false
    private var interacting = false
    private var waitForExactSnapshot = true
    private var seekTarget: Int? = null

    fun chapterPageCount(chapterIndex: Int): Int = counts[chapterIndex] ?: 0

    fun isChapterPageExact(chapterIndex: Int): Boolean = chapterIndex in exact

    fun knownExactVisiblePages(): Int = exact.sumOf { counts[it] ?: 0 }

    /** Records [pages] for a chapter; true when the published model changed. */
    fun recordChapterPages(
        chapterIndex: Int,
        pages: Int,
        contentProgress: Double,
        isCurrentChapter: Boolean,
        pageCountIsExact: Boolean,
    ): Boolean {
        val changed = counts[chapterIndex] != pages || (chapterIndex in exact) != pageCountIsExact
        counts[chapterIndex] = pages
        if (pageCountIsExact) exact += chapterIndex else exact -= chapterIndex
        if (changed) dirty = true
        // The chapter on screen publishes at once; others wait for an exact count.
        if (waitForExactSnapshot && !isCurrentChapter && !pageCountIsExact) return false
        return maybePublishAt(contentProgress)
    }

    /** Publishes pending counts unless an interaction holds the model; true when published. */
    @Suppress("UNUSED_PARAMETER")
    fun maybePublishAt(contentProgress: Double): Boolean {
        if (interacting || !dirty) return false
        published = counts.toMap()
        dirty = false
        return true
    }

    /** Estimated counts publish from now on without waiting for exact ones. */
    fun disableExactSnapshotWait(contentProgress: Double): Boolean {
        waitForExactSnapshot = false
        return maybePublishAt(contentProgress)
    }

    /** Page counts of the old layout no longer hold. */
    fun invalidateModelForLayoutChange() {
        counts.clear()
        exact.clear()
        published = emptyMap()
        dirty = false
        seekTarget = null
    }

    fun beginInteraction() {
        interacting = true
    }

    fun cancelInteraction(): Boolean = endInteraction()

    /** Ends the interaction and publishes what was held back; true when published. */
    fun endInteraction(): Boolean {
        interacting = false
        seekTarget = null
        return maybePublishAt(0.0)
    }

    /** A seek to [displayPageIndex] starts: that index is shown until the seek settles. */
    fun beginSeek(displayPageIndex: Int) {
        interacting = true
        seekTarget = displayPageIndex
    }

    @Suppress("UNUSED_PARAMETER")
    fun settleSeek(chapterIndex: Int, pageIndex: Int) {
        seekTarget = null
    }

    fun displayPageIndex(
        chapterIndex: Int,
        localPageIndex: Int,
        chapterPageCount: Int,
        @Suppress("UNUSED_PARAMETER") isPaginationComplete: Boolean,
    ): Int {
        seekTarget?.let { return it }
        val pages = published[chapterIndex] ?: chapterPageCount
        return pageStartOffset(chapterIndex) + localPageIndex.coerceIn(0, (pages - 1).coerceAtLeast(0))
    }

    /** Pages of the chapters before [chapterIndex] in the published model. */
    fun pageStartOffset(chapterIndex: Int): Int =
        (0 until chapterIndex).sumOf { published[it] ?: defaultPagesPerChapter }

    fun totalPages(): Int {
        val last = published.keys.maxOrNull() ?: return 0
        return pageStartOffset(last + 1)
    }

    /** The chapter and page holding [displayPageIndex]; null past the published pages. */
    fun resolveSeekTarget(displayPageIndex: Int): SeekTarget? {
        if (displayPageIndex < 0) return null
        val last = published.keys.maxOrNull() ?: return null
        var start = 0
        for (chapter in 0..last) {
            val pages = published[chapter] ?: defaultPagesPerChapter
            if (displayPageIndex < start + pages) {
                return SeekTarget(chapter, displayPageIndex - start, displayPageIndex)
            }
            start += pages
        }
        return null
    }
}
