/*
 * Estimates PDF listening time by mapping a reader position to a character offset across the whole
 * book and passing character counts to PlaybackTimeEstimator. Per-page counts come from the
 * repository's OCR pages after the TTS text filter. Pages with no usable text get the average
 * count of the other pages. The built estimate is cached with the repository version it was read
 * at and rebuilt under a mutex when that version changes. Every public method calls estimateBook
 * first.
 */
package org.readium.r2.streamer.parser.pdf

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.PlaybackProgressService
import org.readium.r2.streamer.parser.PlaybackTimeEstimator
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrLocators
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrRepository
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrTtsTextFilter

internal class PdfPlaybackProgressService(
    private val filePath: String,
    private val pageCount: Int,
    private val repository: PdfOcrRepository,
) : PlaybackProgressService {

    private data class BookCharEstimate(
        private val pageCharCounts: LongArray,
        private val cumulativeOffsets: LongArray,
        val totalCharCount: Long,
        private val filteredPages: Map<Int, PdfOcrTtsTextFilter.FilterResult>,
    ) {

        /**
         * Sums the characters before the page and the position inside it. With counts [100, 200,
         * 300] and offsets [0, 100, 300, 600], page 1 at progression 0.5 gives 100 + 200 × 0.5 =
         * 200.
         */
        fun offsetOf(locator: Locator): Long {
            // Without a page index, fall back to the book-wide progression.
            val pageIndex = PdfOcrLocators.getPageIndex(locator)
                ?: return locator.locations.totalProgression
                    ?.toDouble()
                    ?.coerceIn(0.0, 1.0)
                    ?.let { (totalCharCount * it).toLong() }
                    ?: 0L
            // A page index past the end is clamped to the last page.
            val safePageIndex = pageIndex.coerceAtMost(pageCharCounts.lastIndex)
            val pageCharCount = pageCharCounts[safePageIndex].coerceAtLeast(1L)
            // A raw text offset is mapped into filtered-text coordinates, so it matches the
            // filtered page counts. Pages without a filter result use the raw offset.
            val offsetInPage = PdfOcrLocators.getTextOffset(locator)?.toInt()?.let { originalOffset ->
                filteredPages[safePageIndex]?.toFilteredOffset(originalOffset)?.toLong()
                    ?: originalOffset.toLong()
            } ?: locator.locations.progression
                ?.toDouble()
                ?.coerceIn(0.0, 1.0)
                ?.let { (pageCharCount * it).toLong() }
                ?: 0L

            // Clamping keeps an offset that runs past its page from exceeding the book total.
            return (cumulativeOffsets[safePageIndex] + offsetInPage)
                .coerceIn(0L, totalCharCount)
        }
    }

    private val mutex = Mutex()
    private var cachedEstimate: CachedBookCharEstimate? = null

    /**
     * The first check runs without the lock so cache hits do not wait. The same check is repeated
     * inside the lock.
     */
    private suspend fun estimateBook(): BookCharEstimate {
        cachedEstimate
            ?.takeIf { it.version == repository.getVersion() }
            ?.let { return it.estimate }

        return mutex.withLock {
            // Another caller may have built the estimate while we waited for the lock.
            cachedEstimate
                ?.takeIf { it.version == repository.getVersion() }
                ?.let { return@withLock it.estimate }

            // The cache is tagged with the snapshot's own version, not a second read from the
            // repository.
            val snapshot = repository.getSuccessfulPagesSnapshot(filePath)
            val estimate = buildEstimate(snapshot.pages)
            cachedEstimate = CachedBookCharEstimate(
                version = snapshot.version,
                estimate = estimate,
            )
            estimate
        }
    }

    private fun buildEstimate(successfulPagesSnapshot: List<PdfOcrPageEntity>): BookCharEstimate {
        // A page count of zero or less still yields one page.
        val safePageCount = pageCount.coerceAtLeast(1)
        val successfulPages = successfulPagesSnapshot
            .filter { !it.text.isNullOrBlank() }
        val filter = PdfOcrTtsTextFilter(successfulPages)
        val filteredPages = successfulPages.associate { page -> page.pageIndex to filter.filter(page) }
        val pageCharCountsByIndex = filteredPages.mapValues { (_, filterResult) ->
            filterResult.textLength.toLong()
        }
        // Zero-length pages are left out of the average. With counts of 400 and 200, the average
        // is 300 under integer division.
        val knownCounts = pageCharCountsByIndex
            .filterValues { it > 0L }
        // Pages without recognized text are assumed to hold an average page's worth of characters.
        val averagePageCharCount = knownCounts.values
            .takeIf { it.isNotEmpty() }
            ?.run { sum() / size }
            ?.coerceAtLeast(1L)
            ?: 300L

        // Pages missing from the snapshot take the average. Pages present with a filtered length
        // of 0 keep 0.
        val pageCharCounts = LongArray(safePageCount) { index ->
            pageCharCountsByIndex[index] ?: averagePageCharCount
        }
        // Entry i holds the characters before page i, and the last entry holds the book total.
        val cumulativeOffsets = LongArray(safePageCount + 1)
        repeat(safePageCount) { index ->
            cumulativeOffsets[index + 1] = cumulativeOffsets[index] + pageCharCounts[index]
        }

        return BookCharEstimate(
            pageCharCounts = pageCharCounts,
            cumulativeOffsets = cumulativeOffsets,
            totalCharCount = cumulativeOffsets.last().coerceAtLeast(1L),
            filteredPages = filteredPages,
        )
    }

    override suspend fun getPlayedMillis(speed: Double, currentLocator: Locator): Long {
        val estimate = estimateBook()
        val consumedChars = estimate.offsetOf(currentLocator)

        return PlaybackTimeEstimator.estimateMillis(consumedChars, speed)
    }

    override suspend fun getRemainingMillis(speed: Double, currentLocator: Locator): Long {
        val estimate = estimateBook()
        // Characters left after the current offset, never below zero.
        val remainingChars = estimate.offsetOf(currentLocator)
            .let { estimate.totalCharCount - it }
            .coerceAtLeast(0)

        return PlaybackTimeEstimator.estimateMillis(remainingChars, speed)
    }

    override suspend fun getTotalDurationMillis(speed: Double): Long =
        PlaybackTimeEstimator.estimateMillis(estimateBook().totalCharCount, speed)

    /**
     * Pairs an estimate with the repository version it was built from.
     */
    private data class CachedBookCharEstimate(
        val version: Long,
        val estimate: BookCharEstimate,
    )

    internal companion object {
        // The returned lambda ignores the service context. Each service it creates keeps its own
        // cache.
        fun factory(
            filePath: String,
            pageCount: Int,
            repository: PdfOcrRepository,
        ): (Publication.Service.Context) -> PdfPlaybackProgressService =
            {
                PdfPlaybackProgressService(
                    filePath = filePath,
                    pageCount = pageCount,
                    repository = repository,
                )
            }
    }
}
