/*
 * Streams the OCR text of a PDF as content elements for text-to-speech, loading pages lazily
 * outward from a start locator. The iterator resolves a start page and walks forward through the
 * repository, asking the language service to run OCR on pages that are not ready. It filters
 * margin lines out of each page and splits the text into sentence elements whose locators carry
 * page and whole-document progression. Earlier pages are prepended only when reading goes
 * backwards, and the stored indexes shift to match. hasNext or hasPrevious must succeed before
 * next or previous, which hand out the staged element once.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.AppLog
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.PublicationServicesHolder
import org.readium.r2.shared.publication.pdf.PdfOcrBoundingBoxJson
import org.readium.r2.shared.publication.pdf.PdfOcrBoundingBoxJson.TextRange
import org.readium.r2.shared.publication.pdf.PdfOcrRequestReason
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.publication.services.content.iterators.ResourceContentIteratorFactory
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource
import pdfocr.PdfOcrLanguageService
import pdfocr.PdfOcrLocatorPages

class PdfOcrResourceContentIterator(
    private val filePath: String,
    private val pageCount: Int,
    private val href: Url,
    private val repository: PdfOcrRepository,
    private val scheduler: PdfOcrLanguageService?,
    private val startLocator: Locator?
) : Content.Iterator {
    /**
     * Built on the first elements() call and then grown in place as pages load in either
     * direction.
     */
    private var cachedElements: ParsedElements? = null
    /**
     * Reused while the repository version is unchanged; a new version rebuilds the text filter.
     */
    private var ttsSnapshot: TtsTextSnapshot? = null

    /**
     * Index in the parsed element list of the last staged element; null until the first hasNext or
     * hasPrevious, which then count from startIndex.
     */
    private var currentIndex: Int? = null
    /**
     * Element staged by hasNext (delta +1) or hasPrevious (delta -1); it is cleared when next or
     * previous returns it.
     */
    private var currentElement: ElementWithDelta? = null

    private fun resolveStartPageIndex(): Int {
        val startPageIndex = PdfOcrLocators.getPageIndex(startLocator)
        // A page index in the locator is the start page index, clamped to the pages as below.
        if (startPageIndex != null) {
            // The upper bound is kept at 0 or more, because coerceIn throws when the maximum is
            // below the minimum, as it would be with pageCount 0.
            return startPageIndex.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        }
        // Position is 1-based, and a missing position counts as 1, giving page 0; for example,
        // position 5 in a 3-page document becomes 4 and is clamped to 2.
        val startProgression = startLocator?.locations?.position ?: 1
        return (startProgression - 1).coerceIn(0, (pageCount - 1).coerceAtLeast(0))
    }

    /**
     * Memoizes the first parse so the start page and start index are resolved only once per
     * iterator.
     */
    private suspend fun elements(): ParsedElements {
        cachedElements?.let { return it }
        val parsed = parseElements()
        cachedElements = parsed
        return parsed
    }

    /**
     * Rebuilds the filter from all successful pages whenever the repository version moves, so
     * margin detection sees newly recognized pages.
     */
    private suspend fun getTtsTextSnapshot(parsed: ParsedElements): TtsTextSnapshot {
        val currentVersion = repository.getVersion()
        ttsSnapshot?.let { snapshot ->
            if (snapshot.version == currentVersion) {
                return snapshot
            }
        }

        val snapshot = repository.getSuccessfulPagesSnapshot(filePath)
        val filter = PdfOcrTtsTextFilter(snapshot.pages)
        // Page estimates are only filled the first time they are empty, so later snapshots do not
        // move progression values of elements already built.
        if (parsed.estimates.isEmpty()) {
            parsed.estimates = estimatePages(snapshot.pages, filter)
            // Kept at 1 or more because it divides total progression in buildElements.
            parsed.totalEstimatedChars = parsed.estimates.values.sumOf { it.charCount }.coerceAtLeast(1)
        }

        return TtsTextSnapshot(snapshot.version, filter).also {
            ttsSnapshot = it
        }
    }

    /**
     * Picks the element to start reading at: first by text offset, then by progression, else 0.
     */
    private fun findElementIndex(elements: List<Content.Element>): Int {
        val startOffset = PdfOcrLocators.getTextOffset(startLocator)
        val startPageIndex = PdfOcrLocators.getPageIndex(startLocator)
        if (startOffset != null) {
            // An element matches when its offset is past the start offset, or equal to it while
            // the start page is unknown, falls within the element's page span, or is at or before
            // the element's page.
            val index = elements.indexOfFirst { element ->
                val elementOffset = PdfOcrLocators.getTextOffset(element.locator)
                val elementPageIndex = PdfOcrLocators.getPageIndex(element.locator) ?: 0
                val elementEndPageIndex = PdfOcrLocatorPages.getEndPageIndex(element.locator) ?: elementPageIndex
                if (elementOffset == null) {
                    false
                } else if (elementOffset > startOffset) {
                    true
                } else if (elementOffset == startOffset) {
                    startPageIndex == null ||
                        startPageIndex in elementPageIndex until elementEndPageIndex ||
                        elementPageIndex >= startPageIndex
                } else {
                    false
                }
            }
            if (index >= 0) return index
        }

        // A locator at the very end returns a position past the loaded elements, so the first
        // hasNext has to load further pages.
        if (
            startLocator?.locations?.progression == 1.0 ||
            startLocator?.locations?.totalProgression == 1.0
        ) {
            return elements.size
        }

        // Document progression is preferred over page progression; with neither, reading starts at
        // the first element.
        val startProgression =
            startLocator?.locations?.totalProgression ?: startLocator?.locations?.progression
                ?: return 0
        // Takes the first element whose progression reaches the start value; if none does, it
        // falls back to 0.
        return elements.indexOfFirst { element ->
            (element.locator.locations.totalProgression ?: element.locator.locations.progression)
                ?.let { it >= startProgression }
                ?: false
        }.let { index -> if (index < 0) 0 else index }
    }

    /**
     * Runs on the default dispatcher since filtering, estimating and splitting the text are CPU
     * work.
     */
    private suspend fun parseElements(): ParsedElements = withContext(Dispatchers.Default) {
        val document = repository.getDocument(filePath)
        // A sampleStatus of 3 yields an empty result, so the iterator reports no elements in
        // either direction.
        if (document?.sampleStatus == 3) {
            AppLog.d("PdfOcrResourceContentIterator: unsupported document filePath=$filePath")
            return@withContext ParsedElements()
        }

        val startPageIndex = resolveStartPageIndex()
        // The start page is the first page tried forward, and the page before it is the first page
        // tried backward.
        val parsed = ParsedElements(
            previousPageIndex = startPageIndex - 1,
            nextPageIndex = startPageIndex
        )
        while (parsed.elements.isEmpty() && loadNextPageElements(parsed)) {
            // Keep scanning lazily until the reading location has a usable block of text.
        }

        // Computed against only the pages loaded so far, which may be just the start page.
        parsed.startIndex = findElementIndex(parsed.elements)
        AppLog.d(
            "PdfOcrResourceContentIterator: parsed filePath=$filePath elements=${parsed.elements.size} " +
                "startIndex=${parsed.startIndex} nextPage=${parsed.nextPageIndex}"
        )
        parsed
    }

    /**
     * Scans forward from nextPageIndex and returns true once a page adds elements. The index is
     * advanced before each attempt, so skipped pages are never retried.
     */
    private suspend fun loadNextPageElements(parsed: ParsedElements): Boolean {
        while (parsed.nextPageIndex < pageCount.coerceAtLeast(0)) {
            val pageIndex = parsed.nextPageIndex++
            val page = loadPageForTts(pageIndex) ?: if (isTerminalDocument()) {
                return false
            } else {
                continue
            }
            if (
                page.status == 3 ||
                page.text.isNullOrBlank()
            ) {
                AppLog.d(
                    "PdfOcrResourceContentIterator: skip empty OCR page filePath=$filePath pageIndex=$pageIndex"
                )
                continue
            }

            // Fetching the snapshot here may rebuild the filter if the repository changed while
            // pages were being loaded.
            val filteredText = getTtsTextSnapshot(parsed).filter.filter(page)
            logMarginFiltering(pageIndex, filteredText)
            if (filteredText.textLength == 0) continue

            val elements = buildElements(
                page = page,
                filteredText = filteredText,
                estimates = parsed.estimates,
                totalEstimatedChars = parsed.totalEstimatedChars
            )
            if (elements.isNotEmpty()) {
                parsed.elements.addAll(elements)
                // Requests OCR for the following page ahead of time once this page has produced
                // text.
                scheduler?.prefetch(listOf(pageIndex + 1), PdfOcrRequestReason.TTS_PREFETCH)
                return true
            }
        }
        return false
    }

    /**
     * Mirrors loadNextPageElements, walking backward from previousPageIndex and prepending what it
     * finds.
     */
    private suspend fun loadPreviousPageElements(parsed: ParsedElements): Boolean {
        while (parsed.previousPageIndex >= 0) {
            val pageIndex = parsed.previousPageIndex--
            val page = loadPageForTts(pageIndex) ?: if (isTerminalDocument()) {
                return false
            } else {
                continue
            }
            if (
                page.status == 3 ||
                page.text.isNullOrBlank()
            ) {
                AppLog.d(
                    "PdfOcrResourceContentIterator: skip empty previous OCR page filePath=$filePath pageIndex=$pageIndex"
                )
                continue
            }

            val filteredText = getTtsTextSnapshot(parsed).filter.filter(page)
            logMarginFiltering(pageIndex, filteredText)
            if (filteredText.textLength == 0) continue

            val elements = buildElements(
                page = page,
                filteredText = filteredText,
                estimates = parsed.estimates,
                totalEstimatedChars = parsed.totalEstimatedChars
            )
            if (elements.isNotEmpty()) {
                // Prepending shifts every stored index. For example, with currentIndex 0 and 4 new
                // elements, currentIndex becomes 4, so the next hasPrevious stages index 3.
                parsed.elements.addAll(0, elements)
                parsed.startIndex += elements.size
                currentIndex = currentIndex?.plus(elements.size)
                return true
            }
        }
        return false
    }

    /**
     * Returns a stored page that is ready. Without a scheduler it returns whatever is stored,
     * which may be null or not ready. Otherwise it blocks on the scheduler to produce the page.
     */
    private suspend fun loadPageForTts(pageIndex: Int): PdfOcrPageEntity? {
        val document = repository.getDocument(filePath)
        val page = repository.getPage(filePath, pageIndex)
        if (page != null && isReadyPage(page, document)) {
            return page
        }

        if (scheduler == null) {
            return page
        }

        AppLog.d(
            "PdfOcrResourceContentIterator: ensure OCR page for TTS filePath=$filePath pageIndex=$pageIndex"
        )
        return scheduler.ensurePageOcr(pageIndex, PdfOcrRequestReason.TTS_BLOCKING)
    }

    private fun isReadyPage(page: PdfOcrPageEntity, document: PdfOcrDocumentEntity?): Boolean {
        // Only statuses 2 and 3 count as finished; any other status means the page still needs
        // OCR.
        if (page.status != 2 && page.status != 3) {
            return false
        }

        val recognizerModels = document
            ?.supportedLanguages()
            .orEmpty()
        // A page needs a recognizer model, and it must be one the document lists, unless the
        // document lists none.
        return page.recognizerModel != null &&
            (recognizerModels.isEmpty() || page.recognizerModel in recognizerModels)
    }

    private suspend fun isTerminalDocument(): Boolean {
        // A missing document record is not terminal, so the caller skips the page and keeps
        // scanning.
        val document = repository.getDocument(filePath) ?: return false
        return document.sampleStatus == 3 ||
            document.sampleStatus == 4
    }

    private fun logMarginFiltering(
        pageIndex: Int,
        filteredText: PdfOcrTtsTextFilter.FilterResult
    ) {
        // Logs only when the filter dropped page-number or repeated margin lines.
        if (
            filteredText.skippedPageNumberLineCount > 0 ||
            filteredText.skippedRepeatedMarginLineCount > 0
        ) {
            AppLog.d(
                "PdfOcrResourceContentIterator: filtered TTS margin text pageIndex=$pageIndex " +
                    "pageNumbers=${filteredText.skippedPageNumberLineCount} " +
                    "repeatedMargins=${filteredText.skippedRepeatedMarginLineCount}"
            )
        }
    }

    private fun buildElements(
        page: PdfOcrPageEntity,
        filteredText: PdfOcrTtsTextFilter.FilterResult,
        estimates: Map<Int, PageEstimate>,
        totalEstimatedChars: Int
    ): List<Content.Element> {
        val pageText = page.text ?: ""
        // Without an estimate for this page, progression is measured against this page alone,
        // starting at 0.
        val estimate = estimates[page.pageIndex] ?: PageEstimate(
            startCharOffset = 0,
            charCount = pageText.length.coerceAtLeast(1)
        )
        val language = page.language
            ?.takeIf { it.isNotBlank() }
            ?.let { Content.Attribute(Content.AttributeKey.LANGUAGE, Language(it)) }
        // The language attribute is attached only when the page has a non-blank language.
        val attributes = language?.let { listOf(it) } ?: emptyList()

        // Sentence ranges are relative to their segment, so the segment start is added to turn
        // them into page offsets.
        return filteredText.segments
            .flatMap { segment ->
                splitVerticalRanges(page, segment).map { range ->
                    TextRange(
                        text = range.text,
                        start = segment.startOffset + range.start,
                        end = segment.startOffset + range.end
                    )
                }
            }
            .map { range ->
                val filteredStart = filteredText.toFilteredOffset(range.start)
                val totalTextLengthEstimate = estimate.charCount.coerceAtLeast(1)
                val totalLengthEstimate = totalEstimatedChars
                // For example, an estimate starting at 1000 with 500 chars, a filtered start of
                // 250 and a total of 5000 give page progression 0.5 and total progression 0.25.
                val estimatedCharOffset = estimate.startCharOffset + filteredStart
                Content.TextElement(
                    locator = PdfOcrLocators.createLocator(
                        href = href,
                        pageIndex = page.pageIndex,
                        pageWidth = page.pageWidth,
                        pageHeight = page.pageHeight,
                        charStartOffsetInPage = range.start,
                        charEndOffsetInPage = range.end,
                        pageProgression = filteredStart.toDouble() / totalTextLengthEstimate,
                        totalProgression = estimatedCharOffset.toDouble() / totalLengthEstimate,
                        before = pageText.textPrefix(range.start),
                        highlight = range.text,
                        after = pageText.textSuffix(range.end)
                    ),
                    role = Content.TextElement.Role.Body,
                    segments = listOf(
                        Content.TextElement.Segment(
                            locator = PdfOcrLocators.createLocator(
                                href = href,
                                pageIndex = page.pageIndex,
                                pageWidth = page.pageWidth,
                                pageHeight = page.pageHeight,
                                charStartOffsetInPage = range.start,
                                charEndOffsetInPage = range.end,
                                pageProgression = filteredStart.toDouble() / totalTextLengthEstimate,
                                totalProgression = estimatedCharOffset.toDouble() / totalLengthEstimate,
                                before = pageText.textPrefix(range.start),
                                highlight = range.text,
                                after = pageText.textSuffix(range.end)
                            ),
                            text = range.text,
                            attributes = attributes
                        )
                    ),
                    attributes = attributes
                )
            }
    }

    /**
     * Splits a segment into sentences and, on pages with vertical right-to-left text, breaks long
     * sentences at column lines.
     */
    private fun splitVerticalRanges(
        page: PdfOcrPageEntity,
        segment: PdfOcrTtsTextFilter.TextSegment
    ): List<TextRange> {
        val sentenceRanges = PdfOcrBoundingBoxJson.sentenceRanges(segment.text, page.language)
        // Bounding boxes are never parsed when the segment has no sentences.
        if (sentenceRanges.isEmpty()) return sentenceRanges

        // Box data that fails to parse counts as no boxes, so the sentences stay whole.
        val boxes = runCatching {
            PdfOcrBoundingBoxJson.parseBoxes(page.boundingBoxesJson.orEmpty(), page.text.orEmpty())
        }.getOrDefault(emptyList())
        if (boxes.none { it.writingMode == PdfOcrBoundingBoxJson.WritingMode.VERTICAL_RTL }) {
            return sentenceRanges
        }

        return sentenceRanges.flatMap { sentenceRange ->
            val sentenceStart = segment.startOffset + sentenceRange.start
            val sentenceEnd = segment.startOffset + sentenceRange.end
            val overlappingBoxes = boxes.filter { box ->
                box.writingMode == PdfOcrBoundingBoxJson.WritingMode.VERTICAL_RTL &&
                    box.start < sentenceEnd &&
                    box.end > sentenceStart
            }
            // Each line index becomes one span, from its earliest box start to its latest box end,
            // sorted by start.
            val groups = overlappingBoxes
                .groupBy { it.lineIndex }
                .values
                .map { group -> group.minOf { it.start } to group.maxOf { it.end } }
                .sortedBy { it.first }
            // Only sentences over 80 characters spanning two or more lines are split. For example,
            // sentence [100,190) with line spans [90,140) and [140,200) becomes [100,140) and
            // [140,190).
            val splitRanges = if (sentenceRange.text.length > 80 && groups.size > 1) {
                groups.mapNotNull { (start, end) ->
                    val rangeStart = maxOf(sentenceStart, start)
                    val rangeEnd = minOf(sentenceEnd, end)
                    // Pieces clipped to nothing are dropped, and the split is kept only if at
                    // least two pieces remain.
                    if (rangeStart >= rangeEnd) {
                        null
                    } else {
                        // The text is cut from the whole page text, and the offsets are made
                        // relative to the segment again.
                        TextRange(
                            text = (page.text ?: "").substring(rangeStart, rangeEnd),
                            start = rangeStart - segment.startOffset,
                            end = rangeEnd - segment.startOffset
                        )
                    }
                }.takeIf { it.size > 1 }
                    ?.also { splitRanges ->
                        AppLog.d(
                            "PdfOcrResourceContentIterator: split unpunctuated " +
                                "vertical TTS sentence pageIndex=${page.pageIndex} " +
                                "language=${page.language} sentenceRange=" +
                                "[$sentenceStart,$sentenceEnd) " +
                                "columnRanges=${
                                    splitRanges.joinToString(", ") { range ->
                                        "[${segment.startOffset + range.start}," +
                                            "${segment.startOffset + range.end})"
                                    }
                                }"
                        )
                    }
                    ?: listOf(sentenceRange)
            } else {
                listOf(sentenceRange)
            }
            splitRanges
        }
    }

    /**
     * Estimates each page's filtered character count and cumulative start offset. Pages without
     * stored text take the integer average of the known pages.
     */
    private fun estimatePages(
        pages: List<PdfOcrPageEntity>,
        filter: PdfOcrTtsTextFilter
    ): Map<Int, PageEstimate> {
        val lengthsByPage = pages.associate { page ->
            val filteredText = filter.filter(page)
            page.pageIndex to filteredText.textLength.coerceAtLeast(0)
        }
        // For example, lengths 300 and 500 on pages 0 and 1 of 4 give an average of 400, starts 0,
        // 300, 800 and 1200, and a total of 1600. With no known pages every count is 0, and the
        // total is later raised to 1.
        val averageLength = if (lengthsByPage.isEmpty()) {
            0
        } else {
            (lengthsByPage.values.sum() / lengthsByPage.size).coerceAtLeast(1)
        }

        var nextOffset = 0
        // Only indexes 0 until pageCount get entries, so snapshot pages outside that range add
        // nothing to the offsets.
        return (0 until pageCount.coerceAtLeast(0)).associateWith { pageIndex ->
            val charCount = lengthsByPage[pageIndex] ?: averageLength
            PageEstimate(nextOffset, charCount).also {
                nextOffset += charCount
            }
        }
    }

    /**
     * A forward element already staged is reported again without moving the index.
     */
    override suspend fun hasNext(): Boolean {
        if (currentElement?.delta == 1) {
            return true
        }
        val parsed = elements()
        // The first call lands on startIndex; after that the call moves one past currentIndex.
        var newIndex = (currentIndex ?: (parsed.startIndex - 1)) + 1
        // The index is recomputed after each load; loading stops once the index fits or no page is
        // left.
        while (newIndex >= parsed.elements.size && loadNextPageElements(parsed)) {
            newIndex = (currentIndex ?: (parsed.startIndex - 1)) + 1
        }
        val element = parsed.elements.getOrNull(newIndex) ?: return false
        currentIndex = newIndex
        currentElement = ElementWithDelta(element, +1)
        return true
    }

    /**
     * A backward element already staged is reported again without moving the index.
     */
    override suspend fun hasPrevious(): Boolean {
        if (currentElement?.delta == -1) {
            return true
        }
        val parsed = elements()
        // The first call lands just before startIndex.
        var newIndex = (currentIndex ?: parsed.startIndex) - 1
        while (newIndex < 0 && loadPreviousPageElements(parsed)) {
            // Recomputed after each load because prepending shifts both currentIndex and
            // startIndex.
            newIndex = (currentIndex ?: parsed.startIndex) - 1
        }
        val element = parsed.elements.getOrNull(newIndex) ?: return false
        currentIndex = newIndex
        currentElement = ElementWithDelta(element, -1)
        return true
    }

    /**
     * Hands out the forward-staged element only once; an element staged by hasPrevious does not
     * count.
     */
    override fun next(): Content.Element {
        currentElement?.takeIf { it.delta == 1 }?.let {
            currentElement = null
            return it.element
        }
        throw IllegalStateException("Called next() without a successful call to hasNext() first")
    }

    /**
     * Hands out the backward-staged element only once; an element staged by hasNext does not
     * count.
     */
    override fun previous(): Content.Element {
        currentElement?.takeIf { it.delta == -1 }?.let {
            currentElement = null
            return it.element
        }
        throw IllegalStateException("Called previous() without a successful call to hasPrevious() first")
    }

    /**
     * Creates an iterator per resource with the shared repository and scheduler, taking href and
     * start position from the requested locator.
     */
    class Factory(
        private val filePath: String,
        private val pageCount: Int,
        private val repository: PdfOcrRepository,
        private val scheduler: PdfOcrLanguageService?
    ) : ResourceContentIteratorFactory {
        override suspend fun create(
            manifest: Manifest,
            servicesHolder: PublicationServicesHolder,
            readingOrderIndex: Int,
            resource: Resource,
            mediaType: MediaType,
            locator: Locator
        ): Content.Iterator? {
            // Resources that are not PDF get no iterator from this factory.
            if (!mediaType.matches(MediaType.PDF)) {
                return null
            }
            return PdfOcrResourceContentIterator(
                filePath = filePath,
                pageCount = pageCount,
                href = locator.href,
                repository = repository,
                scheduler = scheduler,
                startLocator = locator
            )
        }
    }

    /**
     * startCharOffset is the sum of the estimated counts of all earlier pages.
     */
    private data class PageEstimate(
        val startCharOffset: Int,
        val charCount: Int
    )

    /**
     * Pairs a filter with the repository version it was built from.
     */
    private data class TtsTextSnapshot(
        val version: Long,
        val filter: PdfOcrTtsTextFilter
    )

    private data class ElementWithDelta(
        val element: Content.Element,
        val delta: Int
    )

    /**
     * State shared by parsing, both page loaders and the hasNext and hasPrevious calls.
     * previousPageIndex and nextPageIndex are the next pages to try in each direction.
     */
    private data class ParsedElements(
        val elements: MutableList<Content.Element> = mutableListOf(),
        var startIndex: Int = 0,
        var previousPageIndex: Int = 0,
        var nextPageIndex: Int = 0,
        var estimates: Map<Int, PageEstimate> = emptyMap(),
        var totalEstimatedChars: Int = 1
    )
}

/**
 * Returns up to 50 characters before the clamped offset, or null when that text is blank.
 */
private fun String.textPrefix(offset: Int): String? =
    substring(0, offset.coerceIn(0, length)).takeLast(50).takeIf { it.isNotBlank() }

/**
 * Returns up to 50 characters from the clamped offset on, or null when that text is blank.
 */
private fun String.textSuffix(offset: Int): String? =
    substring(offset.coerceIn(0, length)).take(50).takeIf { it.isNotBlank() }
