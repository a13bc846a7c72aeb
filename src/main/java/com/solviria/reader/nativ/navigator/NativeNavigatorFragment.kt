package com.solviria.reader.nativ.navigator

import android.widget.FrameLayout
import chapterloader.ChapterDocumentLoader
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.search.NativeSearchService
import input.InputListener
import app.readbook.ReadBookController
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

class NativeNavigatorFragment(publication: Publication) : NavigatorFragment(publication), h_2, org.readium.r2.navigator.a_2 {

    enum class FootnoteForceMode {
        AUTO,
        ALWAYS_POPUP,
        ALWAYS_JUMP,
    }

    /**
     * Both callbacks default to no-ops, so implementers override only the events they need.
     */
    interface PaginationListener {
        fun onPageChanged(locator: Locator) {}

        fun onPageLoaded() {}
    }

    private var allChapters: List<BookChapter>? = null
    private var bookFilePath: String? = null
    private var currentBook: Book? = null
    @Volatile
    private var currentChapterRelayout: TextChapter? = null
    private var currentChapterRelayoutJob: Job? = null
    private var highlightChapterResolutionJob: Job? = null
    private var highlightDecorationRevision = 0L
    private var initialLocator: Locator? = null
    private var isTxtBook = false
    private var lastVisibleState: Boolean? = null
    private var listener: Listener? = null
    private var locatorCodec: NativeLocatorCodec? = null
    private var locatorCodecChapterIndex: Int? = null
    private var lookaheadNextChapter: TextChapter? = null
    private var menuExpandedProvider: (() -> Boolean)? = null
    private var nativeSearchService: NativeSearchService? = null
    private var nextTtsTokenPos = 0
    private var onMenuToggleRequested: (() -> Unit)? = null
    private var onUserTouchStateChanged: ((Boolean) -> Unit)? = null
    private var onUserVerticalScroll: (() -> Unit)? = null
    private var oneHandedModeSupported = false
    private var paginationListener: PaginationListener? = null
    private var pendingChapterPageOffset: Int? = null
    private var pendingChapterProgression: Double? = null
    private var pendingCharOffsetJump: Int? = null
    private var pendingHighlightJumpLocator: Locator? = null
    private var pendingSearchHighlight: PendingSearchHighlight? = null
    private var pendingTocFragment: String? = null
    private var progressPersistJob: Job? = null
    private var readView: ReadView? = null
    private var rootWrapper: FrameLayout? = null
    private var selectionController: NativeSelectionController? = null
    private var shortBookExactPaginationEnabled = false
    private var shortBookExactPaginationJob: Job? = null
    private var ttsTokenDecoratedChapter: TextChapter? = null
    private var ttsTokenFresh = false
    private var ttsUtteranceDecoratedChapter: TextChapter? = null
    private var ttsUtteranceFresh = false
    private var footnoteForceMode = FootnoteForceMode.AUTO

    private val selectionAdapter = NativeSelectionAdapter().apply { wireListener() }

    /**
     * The placeholder locator only seeds the StateFlow until a real position is emitted.
     */
    private val _currentLocator = MutableStateFlow(
        Locator(
            href = Url("placeholder")!!,
            mediaType = MediaType.n(),
        )
    )
    override val currentLocator: StateFlow<Locator> = _currentLocator

    private var hiddenEmptyChapterIndices: Set<Int> = emptySet()
    private var shortBookExactPaginationCenterIndex = -1
    private val currentChapterRelayoutGeneration = AtomicLong(0L)
    private var lookaheadIndex = -1
    private var nativeTableOfContents: List<Link> = emptyList()
    private val stablePageCountController = StablePageCountController(DEFAULT_PAGES_PER_CHAPTER)

    /**
     * replay = 1 keeps the latest signal for late collectors. DROP_OLDEST means emitters never
     * suspend, and repeated updates collapse into one.
     */
    private val _pageCountUpdates = MutableSharedFlow<Unit>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val pageCountUpdates: SharedFlow<Unit> = _pageCountUpdates

    private val pendingHighlightDecorations = mutableMapOf<String, List<Decoration>>()
    /**
     * Keys are compared by instance, so a chapter object rebuilt by relayout starts without a
     * recorded revision even if it equals the old one.
     */
    private val appliedHighlightDecorationRevisions = IdentityHashMap<TextChapter, Long>()

    private var pendingTtsUtterance: List<Decoration> = emptyList()
    private var pendingTtsToken: List<Decoration> = emptyList()
    private var ttsUtteranceChapterStart = -1
    private var ttsUtteranceChapterEnd = -1

    private val inputListeners = mutableListOf<InputListener>()
    private val _overflow = MutableStateFlow(currentOverflow())
    override val overflow: StateFlow<h_2.c_2> = _overflow

    private var clickToPageSupported = true
    private var lastHorizontalPageAnim = 2
    private val readBookCallBack = object : ReadBookController.CallBack {}

    // Moves startPos forward to the first paragraph before endPos whose element has non-blank text.
    private fun advanceStartPosToVisibleParagraph(chapterIndex: Int, startPos: Int, endPos: Int): Int {
        val book = currentBook ?: return startPos
        val chapters = allChapters ?: return startPos
        val chapterInfo = chapters.getOrNull(chapterIndex) ?: return startPos
        val parsed = ChapterDocumentLoader.loadBuildResult(book, chapterInfo) ?: return startPos
        val table = parsed.paragraphSourceTable ?: return startPos
        // The table's first chapter index takes priority over the requested index, which is used
        // only when the table lists none.
        val physicalIndex = table.allChapterIndices().firstOrNull() ?: chapterIndex
        val entries = table.entriesForChapter(physicalIndex) ?: return startPos
        if (entries.isEmpty()) return startPos
        val doc = ChapterDocumentLoader.loadDocument(book, chapterInfo) ?: return startPos
        // A start position with no matching paragraph scans from the first entry. The maxOf below
        // still keeps the result at or after startPos.
        val startEntryIdx = table.findParagraphIndexByChapterPos(physicalIndex, startPos) ?: 0
        for (i in startEntryIdx until entries.size) {
            val entry = entries[i]
            // The scan stops at the first paragraph starting at or past endPos. If no paragraph
            // before that has visible text, startPos is returned unchanged.
            if (entry.paragraphStartPosInChapter >= endPos) break
            val element = if (entry.domStepSequence.isNotEmpty()) {
                findElementByMixedStep(doc, entry.domStepSequence[0])
            } else null
            val text = element?.V1().orEmpty()
            if (text.isNotBlank()) {
                return maxOf(startPos, entry.paragraphStartPosInChapter)
            }
        }
        return startPos
    }

    private fun applyHighlightDecorations(decorations: List<Decoration>, group: String) {
        // Identical decorations return early so the revision is not bumped and cached chapters are
        // not reapplied or redrawn.
        if (pendingHighlightDecorations[group] == decorations) return
        pendingHighlightDecorations[group] = decorations
        highlightDecorationRevision++
        val cachedChapters = highlightDecorationCachedChapters()
        // A redraw happens only if some cached chapter showed a highlight before or shows one
        // after. Clearing a group that was never visible costs no relayout.
        val hadBeforeClear = cachedChapters.any { hasHighlightDecoration(it) }
        cachedChapters.forEach(::reapplyHighlightDecorationsOnChapter)
        val hasAfterApply = cachedChapters.any { hasHighlightDecoration(it) }
        if (hadBeforeClear || hasAfterApply) {
            readView?.invalidateTextPage()
            readView?.upContent(invalidateIfNeeded = false)
        }
    }

    private suspend fun applySearchDecorations(decorations: List<Decoration>) {
        if (decorations.isEmpty()) {
            cancelSearchHighlight()
            return
        }

        val firstHighlight = decorations.firstOrNull() ?: return
        val hitLocator = firstHighlight.locator
        val query = hitLocator.text.highlight?.takeIf { it.isNotEmpty() } ?: return
        val textBefore = hitLocator.text.before.orEmpty()
        // A missing or negative ordinal becomes 0, and a missing char offset becomes -1, which
        // later code treats as absent.
        val ordinalInHref = (firstHighlight.extras["nativeOrdinalInHref"] as? Int)?.coerceAtLeast(0) ?: 0
        val charOffsetInChapter = (hitLocator.locations.otherLocations["charOffsetInChapter"] as? Number)?.toInt() ?: -1
        val targetChapterIndex = resolveChapterIndexFromLocator(hitLocator) ?: ReadBookController.durChapterIndex
        val currentIndex = ReadBookController.durChapterIndex
        // A hit in another chapter is stored as pending and that chapter is opened at position 0.
        // No marking happens in this call.
        if (targetChapterIndex != currentIndex) {
            pendingSearchHighlight = PendingSearchHighlight(
                chapterIndex = targetChapterIndex,
                query = query,
                textBefore = textBefore,
                ordinalInHref = ordinalInHref,
                charOffsetInChapter = charOffsetInChapter,
            )
            ReadBookController.openChapter(targetChapterIndex, 0)
            return
        }

        val chapter = ReadBookController.curChapter ?: run {
            pendingSearchHighlight = PendingSearchHighlight(
                chapterIndex = targetChapterIndex,
                query = query,
                textBefore = textBefore,
                ordinalInHref = ordinalInHref,
                charOffsetInChapter = charOffsetInChapter,
            )
            return
        }
        // A chapter with no pages yet cannot map the hit to a page, so the hit is kept pending as
        // when curChapter is null.
        if (chapter.pageSize <= 0) {
            pendingSearchHighlight = PendingSearchHighlight(
                chapterIndex = targetChapterIndex,
                query = query,
                textBefore = textBefore,
                ordinalInHref = ordinalInHref,
                charOffsetInChapter = charOffsetInChapter,
            )
            return
        }
        applySearchHighlightToCurrentChapter(query, textBefore, ordinalInHref, charOffsetInChapter)
    }

    private fun applySearchHighlightToCurrentChapter(
        query: String,
        textBefore: String,
        ordinalInHref: Int,
        charOffsetInChapter: Int = -1,
    ) {
        val chapter = ReadBookController.curChapter ?: return
        val readView = this.readView ?: return
        if (chapter.pageSize <= 0 || query.isEmpty()) return
        val content = chapter.content
        if (content.isEmpty()) return
        // If the hit cannot be located from the surrounding text, a valid charOffsetInChapter is
        // used instead. It is tried first as an exact match, then searched for within 200 chars
        // either side. For offset 50 that window is 0 until 250. The bounds check comes before
        // substring so an offset near the end cannot throw.
        val refElement = locateSearchHit(content, textBefore, query, ordinalInHref).let { located ->
            if (located < 0 && charOffsetInChapter >= 0) {
                // Fallback: use the char offset to find the match in the chapter content.
                val tryDirect = charOffsetInChapter + query.length <= content.length &&
                    content.substring(charOffsetInChapter, charOffsetInChapter + query.length) == query
                if (tryDirect) charOffsetInChapter
                else {
                    // Search in a small window around the expected position
                    val windowStart = (charOffsetInChapter - 200).coerceAtLeast(0)
                    val windowEnd = (charOffsetInChapter + 200).coerceAtMost(content.length)
                    val idx = content.indexOf(query, windowStart)
                    // indexOf scans to the end of the content, so a match found past windowEnd is
                    // rejected rather than accepted as a distant hit.
                    if (idx in windowStart until windowEnd) idx else -1
                }
            } else located
        }
        // If neither lookup finds the query, recovery moves to tryRecoverByScanningAdjacent and
        // nothing on this page is marked.
        if (refElement < 0) {
            tryRecoverByScanningAdjacent(query, textBefore)
            return
        }
        cancelSearchHighlight()

        val pages = chapter.pages
        val safeLength = query.length
        var targetPageIndex = 0
        // Picks the first page whose last non-title line ends after refElement. Pages with only
        // title lines are skipped. If no page qualifies, the last page that had content lines is
        // used, or 0. Example: pages ending at 1200 and 2400 with refElement 1500 give page 1.
        for (pageIndex in pages.indices) {
            val lastContentLine = pages[pageIndex].lines.lastOrNull { !it.isTitle } ?: continue
            val pageEnd = lastContentLine.chapterPosition + lastContentLine.charSize
            if (refElement < pageEnd) {
                targetPageIndex = pageIndex
                break
            }
            targetPageIndex = pageIndex
        }
        ReadBookController.setPageIndex(targetPageIndex)
        // Marking is deferred to the view's queue, and curPage is read only when the posted block
        // runs. If the page has no textPage by then, nothing is marked or emitted.
        readView.post {
            val curPage = readView.curPage
            val textPage = curPage.textPage ?: return@post
            markSearchResultColumns(textPage, refElement, safeLength, pages, targetPageIndex)
            readView.curPage.invalidate()
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
        }
    }

    private fun applyStyleAndRefresh() {
        val view = readView ?: return
        // Order matters: the pending relayout is cancelled before restyling. Chapter layouts are
        // cancelled and the cache cleared before relayout, so nothing laid out with old style or
        // size survives.
        cancelCurrentChapterRelayout()
        view.upStyle()
        // Sync ChapterProvider layout size with the content view dimensions,
        // falling back to the ReadView size when the content view is not measured yet.
        val contentWidth = view.curPage.contentTextView.width
        val contentHeight = view.curPage.contentTextView.height
        val providerWidth = if (contentWidth > 0) contentWidth else view.width
        val providerHeight = if (contentHeight > 0) contentHeight else view.height
        // The provider size is left unchanged while both views are still unmeasured at zero.
        if (providerWidth > 0 && providerHeight > 0) {
            ChapterProvider.updateLayoutSize(providerWidth, providerHeight)
        }
        ReadBookController.curChapter?.cancelLayout()
        ReadBookController.prevChapter?.cancelLayout()
        ReadBookController.nextChapter?.cancelLayout()
        shortBookExactPaginationJob?.cancel()
        shortBookExactPaginationJob = null
        // -1 marks that no chapter is centred for exact pagination after the reset.
        shortBookExactPaginationCenterIndex = -1
        stablePageCountController.invalidateModelForLayoutChange()
        ReadBookController.clearChapters()
        relayoutCurrentAndAdjacent()
    }

    private fun applyTtsTokenDecorations(decorations: List<Decoration>) {
        val wasEmpty = pendingTtsToken.isEmpty()
        pendingTtsToken = decorations
        val applied = reapplyTtsTokenOnCurrentChapter()
        // A redraw happens when the token was applied, for any non-TXT book, or when a non-empty
        // set is cleared. A TXT book with an unapplied update skips the redraw.
        if (applied || !isTxtBook || (!wasEmpty && decorations.isEmpty())) {
            ttsTokenFresh = applied
            readView?.invalidateTextPage()
            readView?.upContent(invalidateIfNeeded = false)
        }
    }

    private fun applyTtsUtteranceDecorations(decorations: List<Decoration>) {
        val wasEmpty = pendingTtsUtterance.isEmpty()
        pendingTtsUtterance = decorations
        val applied = reapplyTtsUtteranceOnCurrentChapter()
        // Same redraw rule as for TTS tokens, applied to utterance decorations.
        if (applied || !isTxtBook || (!wasEmpty && decorations.isEmpty())) {
            ttsUtteranceFresh = applied
            readView?.invalidateTextPage()
            readView?.upContent(invalidateIfNeeded = false)
        }
    }

    companion object {
        private const val ADJACENT_PRELOAD_AFTER_CHAPTER_TURN_DELAY_MS = 240L
        const val ARG_BOOK_FILE_PATH = "native_book_file_path"
        const val ARG_INITIAL_LOCATOR = "native_initial_locator"
        private const val BOOT_TAG = "NativeBoot"
        private const val DEFAULT_PAGES_PER_CHAPTER = 10
        private const val DUMMY_PUBLICATION_IDENTIFIER = "native-navigator-restoration"
        const val NOTE_DECORATION_GROUP = "note"
        private const val PROGRESS_PERSIST_DEBOUNCE_MS = 500L
        const val SEARCH_CONTENT_DECORATION_GROUP = "search_content"
        const val TTS_TOKEN_DECORATION_GROUP = "tts_token"
        const val TTS_UTTERANCE_DECORATION_GROUP = "tts_utterance"
        private const val TXT_CATALOG_FRAGMENT_PREFIX = "readium-txt-chapter-"
        const val UNDERLINES_DECORATION_GROUP = "underlines"

        /**
         * These companion fields are shared by every instance of this fragment, not held per
         * instance.
         */
        private var activeReadView: ReadView? = null
        private var activeSelectionController: NativeSelectionController? = null
    }
}
