package com.solviria.reader.nativ.navigator

import androidx.lifecycle.lifecycleScope
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Locator
import app.readbook.ReadBookController

class NativeNavigatorFragment : NavigatorFragment(), h_2, a_2 {

    private var readView: ReadView? = null
    private var currentBook: Book? = null
    private var allChapters: List<BookChapter>? = null
    private var pendingSearchHighlight: PendingSearchHighlight? = null
    @Volatile
    private var currentChapterRelayout: TextChapter? = null
    private var currentChapterRelayoutJob: Job? = null
    private val currentChapterRelayoutGeneration = AtomicLong()

    private val stablePageCountController = StablePageCountController()
    /**
     * The one-slot buffer lets tryEmit succeed from any thread without suspending. Extra signals
     * may be dropped, which loses nothing because the payload is Unit.
     */
    private val _pageCountUpdates = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private fun publishPageCountModelIfEligible(contentProgress: Double) {
        if (stablePageCountController.maybePublishAt(contentProgress)) {
            _pageCountUpdates.tryEmit(Unit)
        }
    }

    private val pendingHighlightDecorations = mutableMapOf<String, MutableList<Decoration>>()

    /**
     * Keyed by instance identity, so a freshly laid-out chapter counts as undecorated even if it
     * equals an older one.
     */
    private val appliedHighlightDecorationRevisions = IdentityHashMap<TextChapter, Long>()
    private var highlightDecorationRevision = 0L
    private var highlightChapterResolutionJob: Job? = null

    private var pendingTtsUtterance: List<Decoration> = emptyList()
    private var pendingTtsToken: List<Decoration> = emptyList()

    private var ttsUtteranceDecoratedChapter: TextChapter? = null
    private var ttsTokenDecoratedChapter: TextChapter? = null

    /**
     * These stay -1 until an utterance has been located in a chapter.
     */
    private var ttsUtteranceChapterStart: Int = -1
    private var ttsUtteranceChapterEnd: Int = -1
    private var nextTtsTokenPos: Int = 0

    private fun reapplyHighlightDecorationsForCurrentChapter() {
        val curChapter = ReadBookController.curChapter ?: return
        reapplyHighlightDecorationsOnChapter(curChapter)
    }

    private fun reapplyHighlightDecorationsOnChapter(tc: TextChapter) {
        // A chapter with no pages is skipped before its revision is recorded, so it still looks
        // out of date.
        if (tc.pageSize <= 0) return
        // Clear first so removed decorations disappear and repeated calls do not stack paint.
        clearAllHighlightDecorationsOnChapter(tc)
        val chapterContent = tc.content
        for ((group, decorations) in pendingHighlightDecorations) {
            val isNote = group == "note"
            for (decoration in decorations) {
                val locator = decoration.locator
                val highlightText = locator.text.e() ?: continue
                if (highlightText.isEmpty()) continue
                val tint = extractTint(decoration) ?: continue
                val chapterPos =
                    locateHighlightInChapter(chapterContent, locator, tc.position)
                if (chapterPos < 0) continue
                val length = computePaintLength(chapterContent, chapterPos, highlightText)
                paintHighlightOnChapter(tc, chapterPos, length, tint, isNote, decoration.id)
            }
        }
        appliedHighlightDecorationRevisions[tc] = highlightDecorationRevision
    }

    private fun reapplyTtsTokenOnCurrentChapter(): Boolean {
        if (pendingTtsToken.isEmpty()) {
            ttsTokenDecoratedChapter?.let { clearTtsTokenHighlights(it) }
            ttsTokenDecoratedChapter = null
            return false
        }
        val decoration = pendingTtsToken.firstOrNull() ?: return false
        val locator = decoration.locator
        val targetChapter = findTtsDecorationChapter(locator)

        val previous = ttsTokenDecoratedChapter
        // The decorated chapter changed, so the old chapter's token paint is removed before
        // painting elsewhere.
        if (previous != null && previous !== targetChapter) {
            clearTtsTokenHighlights(previous)
            ttsTokenDecoratedChapter = null
        }
        if (targetChapter == null) return false

        clearTtsTokenHighlights(targetChapter)

        val currentHighlight = locator.text.e() ?: return false
        val style = decoration.style
        if (style !is Decoration.Style.Highlight) return false
        val tintInt = style.tint

        val chapterContent = targetChapter.content
        if (chapterContent.isEmpty()) return false

        val utteranceStart = ttsUtteranceChapterStart
        val utteranceEnd = ttsUtteranceChapterEnd
        var tokenPos = -1
        if (nextTtsTokenPos >= 0 &&
            nextTtsTokenPos + currentHighlight.length <= chapterContent.length &&
            chapterContent.startsWith(currentHighlight, nextTtsTokenPos)
        ) {
            // Fast path: the token starts exactly at the expected position.
            tokenPos = nextTtsTokenPos
        } else if (utteranceStart in 0 until utteranceEnd &&
            utteranceEnd <= chapterContent.length
        ) {
            // Search only within the current utterance block so the same word
            // elsewhere in the chapter is not matched.
            val searchFrom = nextTtsTokenPos.coerceIn(utteranceStart, utteranceEnd)
            val pos = chapterContent.indexOf(currentHighlight, searchFrom)
            if (pos in utteranceStart until utteranceEnd) {
                tokenPos = pos
            }
        }
        // Fallback: locate the token anywhere in the chapter.
        if (tokenPos < 0) {
            tokenPos = locateTtsHighlightInChapter(chapterContent, locator)
        }
        if (tokenPos < 0) return false
        // Pre-advance so the next token's fast path doesn't re-scan
        // positions already consumed by this token.
        nextTtsTokenPos = tokenPos + 1
        paintTtsTokenOnChapter(targetChapter, tokenPos, currentHighlight.length, tintInt)
        ttsTokenDecoratedChapter = targetChapter
        return true
    }

    private fun reapplyTtsUtteranceOnCurrentChapter(): Boolean {
        if (pendingTtsUtterance.isEmpty()) {
            ttsUtteranceDecoratedChapter?.let { clearTtsUtteranceHighlights(it) }
            ttsUtteranceDecoratedChapter = null
            return false
        }
        val decoration = pendingTtsUtterance.firstOrNull() ?: return false
        val locator = decoration.locator
        val targetChapter = findTtsDecorationChapter(locator)

        val previous = ttsUtteranceDecoratedChapter
        if (previous != null && previous !== targetChapter) {
            clearTtsUtteranceHighlights(previous)
            ttsUtteranceDecoratedChapter = null
        }
        if (targetChapter == null) return false

        clearTtsUtteranceHighlights(targetChapter)

        val currentHighlight = locator.text.e() ?: return false
        val style = decoration.style
        if (style !is Decoration.Style.Highlight) return false
        val tintInt = style.tint

        val chapterContent = targetChapter.content
        val localStart = locateTtsHighlightInChapter(chapterContent, locator)
        if (localStart < 0) return false
        // Reset the token cursor to the utterance start so the first token takes the fast path.
        ttsUtteranceChapterStart = localStart
        ttsUtteranceChapterEnd = localStart + currentHighlight.length
        nextTtsTokenPos = localStart

        paintTtsUtteranceOnChapter(targetChapter, localStart, currentHighlight.length, tintInt)
        ttsUtteranceDecoratedChapter = targetChapter
        return true
    }

    private val selectionAdapter: NativeSelectionAdapter = NativeSelectionAdapter()

    private fun recordChapterPages(chapterIndex: Int, realPageSize: Int, pageCountIsExact: Boolean = true) {
        // The chapter counts as current only when it is the controller's current chapter index.
        if (stablePageCountController.recordChapterPages(chapterIndex, realPageSize, currentContentProgress(), chapterIndex == ReadBookController.durChapterIndex, pageCountIsExact)) {
            _pageCountUpdates.tryEmit(Unit)
        }
    }

    private fun relayoutCurrentAndAdjacent() {
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val pageView = readView ?: return
        var chapterIndex = chapters.size.let { ReadBookController.durChapterIndex.coerceIn(0, it - 1) }

        cancelCurrentChapterRelayout()
        // Read the generation only after cancelling, so this job keeps the value it started with.
        // Any later change to it marks this job's result as stale.
        val generation = currentChapterRelayoutGeneration.get()
        currentChapterRelayoutJob = lifecycleScope.launch(Dispatchers.Default) {
            var tc: TextChapter? = null
            try {
                tc = layoutChapter(book, chapters, chapterIndex)
                var result: TextChapter? = tc
                coroutineContext.ensureActive()

                // Fall back to the next chapter when the current one yields no layout.
                if (result == null && chapterIndex + 1 < chapters.size) {
                    chapterIndex += 1

                    // Keep the controller's chapter index in step with the chapter that actually
                    // gets laid out.
                    ReadBookController.durChapterIndex = chapterIndex
                    tc = layoutChapter(book, chapters, chapterIndex)
                    result = tc
                    coroutineContext.ensureActive()
                }

                val invalidatedResult = result
                if (invalidatedResult == null) return@launch
                // A newer relayout began while this one ran. Drop the finished chapter and stop
                // its layout so two layouts never feed the same ReadView.
                if (generation != currentChapterRelayoutGeneration.get()) {
                    invalidatedResult.cancelLayout()
                    return@launch
                }

                currentChapterRelayout = invalidatedResult

                invalidatedResult.progressListener = object : OnLayoutProgressListener {
                    override fun onLayoutPageCompleted(index: Int, chapter: TextChapter) {
                        // An index of -1 reports progress without an exact page count.
                        val pageCountIsExact = index != -1
                        pageView.upContent(index, resetPageOffset = false, isLayoutUpdate = true, pageCountIsExact = pageCountIsExact)
                        if (pageView.pageFactory?.curPage?.index == index) {
                            ReadBookController.curChapterData.setChaptersSize(chapters.size)
                            ReadBookController.upMsg(null)
                        }
                        val curChapRel = currentChapterRelayout
                        // Record a page count only when it is exact, from the current generation,
                        // and for the chapter the controller shows. Otherwise a stale or adjacent
                        // layout would skew the stable count.
                        if (pageCountIsExact && generation == currentChapterRelayoutGeneration.get() &&
                            curChapRel != null && curChapRel == ReadBookController.curChapter
                        ) {
                            recordChapterPages(chapterIndex, curChapRel.realPageSize)
                        }
                    }

                    override fun onLayoutCompleted() {
                    }
                }
            } catch (e: CancellationException) {
                tc?.cancelLayout()
                throw e
            }
        }
    }

    private fun resolveAndGoToPersistedHighlight(locator: Locator, animated: Boolean) {
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val spineIndexLookup = selectionAdapter.spineIndexLookup

        val fileSpineIndex = NativeEpubLocatorResolver.spineIndexFromPackagePath(
            locator.locations.otherParameters["packagePath"] as? String
        )

        // Prefer chapters whose spine index matches the locator's package path. If none match, or
        // there is no path, search every chapter.
        val candidateChapterIndices = fileSpineIndex?.let { targetSpineIndex ->
            chapters.indices.filter { chapterIndex ->
                spineIndexLookup?.getOrNull(chapterIndex) == targetSpineIndex
            }
        }.orEmpty()
            .ifEmpty { chapters.indices.toList() }

        // Only the latest request may navigate, so any earlier resolution is cancelled.
        highlightChapterResolutionJob?.cancel()
        highlightChapterResolutionJob = lifecycleScope.launch(Dispatchers.Default) {
            goToPersistedHighlight(
                candidateChapterIndices = candidateChapterIndices,
                spineIndexLookup = spineIndexLookup,
                locator = locator,
                book = book,
                chapters = chapters,
                animated = animated,
            )
        }
    }

    private fun resolveChapterIndexFromLocator(locator: Locator): Int? {
        fun nativePositionChapterIndex(locator: Locator): Int? {
            // The value is treated as 1-based: 3 maps to chapter index 2. Results outside the
            // chapter range give null.
            return locator.locations.f()
                ?.toInt()
                ?.minus(1)
                ?.takeIf { it in 0 until ReadBookController.chapterCount }
        }

        // Precedence runs from an explicit chapter index, to a txt fragment, to a unique href, to
        // the position. Out-of-range values fall through to the next source.
        val chapterCount = ReadBookController.chapterCount
        ((locator.locations.otherParameters["nativeChapterIndex"] as? Number)?.toInt()
            ?: (locator.locations.otherParameters["chapterIndex"] as? Number)?.toInt())
            ?.takeIf { it in 0 until chapterCount }
            ?.let { return it }

        txtFragmentChapterIndex(locator.href.toString())?.toInt()
            ?.takeIf { it in 0 until chapterCount }
            ?.let { return it }
        uniqueChapterIndexFromHref(locator)?.let { return it }

        val href = locator.href.toString().substringBefore("#")
        val isFragmentWithoutNavigableSignal = href.isNotBlank() && href != "placeholder"
        if (isFragmentWithoutNavigableSignal) {
            val chapters = allChapters ?: return nativePositionChapterIndex(locator)
            val hrefs = chapters.map { it.url }
            val matchCount = matchingChapterIndicesByHref(href, hrefs).size
            if (matchCount > 1) {
                return nativePositionChapterIndex(locator)
            }
            return nativePositionChapterIndex(locator)
        }

        return nativePositionChapterIndex(locator)
    }

    /**
     * Walks the text columns from the end, matching each against the tail of line.text. Example:
     * text "abc" with columns ["•","a","b","c"] reaches offset 0 at column 1, so markerCount is 1.
     * Column 0 maps to Int.MIN_VALUE and column 2 maps to chapterPosition + 1.
     */
    private fun resolveTextColumnChapterPosition(line: TextLine, columnIndex: Int): Int {
        val textColumns = line.columns.mapNotNull { column -> column as? TextColumn }

        var textStart = line.text.length
        var markerCount = 0
        for (i in textColumns.indices.reversed()) {
            val charData = textColumns[i].charData
            textStart -= charData.length
            if (textStart < 0 || !line.text.regionMatches(textStart, charData, 0, charData.length)) {
                // The columns do not line up with the line text, so fall back to a plain column
                // offset.
                return line.chapterPosition + columnIndex
            }
            if (textStart == 0) {
                markerCount = i
                break
            }
        }

        // Indices before markerCount do not map to chapter text.
        if (columnIndex < markerCount) return Int.MIN_VALUE

        return line.chapterPosition + columnIndex - markerCount
    }

    private fun tryRecoverByScanningAdjacent(query: String, textBefore: String) {
        // Prefer matching together with the preceding context, then the bare query.
        val contextProbe = if (textBefore.isNotEmpty()) textBefore + query else query
        val controller = ReadBookController
        // Only the next chapter, then the previous one, is scanned, and each chapter's position is
        // used as its index.
        for ((chapterIndex, chapter) in listOfNotNull(
            controller.nextChapter?.let { it.position to it },
            controller.prevChapter?.let { it.position to it },
        )) {
            val content = chapter.content
            val contextPos = content.indexOf(contextProbe).takeIf { it >= 0 }
                ?: content.indexOf(query)
            if (contextPos >= 0) {
                // Store the pending highlight before jumping so it can be applied once the target
                // chapter is shown.
                pendingSearchHighlight = PendingSearchHighlight(chapterIndex, query, textBefore, 0)
                controller.jumpToChapter(chapterIndex, 0)
                return
            }
        }
    }

    private fun turnPageWithCurrentAnimation(forward: Boolean): Boolean {
        val readView = readView ?: return false
        val pageDelegate = readView.pageDelegate ?: return false
        val pageFactory = readView.pageFactory
        val movablePage = if (forward) pageFactory.hasNextPage() else pageFactory.hasPrevPage()
        // Returns false without animating when there is no page in that direction.
        if (!movablePage) return false
        val speed = readView.defaultAnimationSpeed
        if (forward) pageDelegate.turnForward(speed) else pageDelegate.turnBackward(speed)
        return true
    }
}
