/*
 * Runs a paged book reader behind Readium's navigator interfaces: ReadView does the layout and
 * drawing, and the shared ReadBookController holds the book, the chapter slots and the position.
 * Setup runs in order. onCreate reads the arguments, onCreateView builds the ReadView inside a
 * touch-intercepting wrapper and wires the taps, and onViewCreated resets the controller globals
 * and loads the book once the content view has a size. A navigation call either moves inside the
 * laid-out current chapter or records a pending target and opens another chapter;
 * emitCurrentLocator then rebuilds the locator and feeds the page-count controller. Decorations
 * and style changes repaint or re-lay-out the cached chapters.
 */
package com.solviria.reader.nativ.navigator

import anchor.AnchorTable
import android.content.res.Configuration
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.doOnLayout
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.lifecycleScope
import app.readbook.ReadBookController
import chaptertext.BookContent
import chaptertext.ChapterLineSplitter
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutListener
import com.solviria.reader.nativ.link.LinkType
import com.solviria.reader.nativ.search.NativeSearchService
import content.TxtContentSource
import details.DetailsOpenState
import epub.cfi.parseFullCfi
import footnote.FootnoteEntry
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import java.io.File
import java.net.URLDecoder
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipFile
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import loader.ChapterDocumentLoader
import logging.AppLog
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import org.jsoup.nodes.Node
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.tokenizer.TextUnit
import pagedelegate.AnimatedPageDelegate
import palette.ColorPalette
import app.readbook.ReadBookController as ReadBook
import readconfig.ClickToPageSettings
import readconfig.HeaderFooterSettings
import state.AppState
import tokenizer.SentenceTokenizer

/**
 * Native Readium navigator: a Fragment host keeping the r2 Navigator interfaces, whose layout and
 * rendering are done by legado's ReadView inside a touch-intercepting wrapper.
 *
 * Drives the shared ReadBookController and AppState globals, so at most one instance should own
 * that state at a time. Chapter jumps run through ReadBookController: when the target chapter is
 * not the loaded one, the wanted position is stored in one of the pending fields first.
 */
class NativeNavigatorFragment(publication: Publication) :
    NavigatorFragment(publication),
    OverflowableNavigator,
    DecorableNavigator {

    /**
     * Read by dispatchLinkClick. AUTO keeps the link type, ALWAYS_POPUP turns both footnote link
     * kinds into FootnotePopup, and ALWAYS_JUMP turns them into FootnoteJump.
     * resolveFootnotePopupDispatch also returns DEFAULT at once under ALWAYS_JUMP.
     */
    enum class FootnoteForceMode {
        AUTO,
        ALWAYS_POPUP,
        ALWAYS_JUMP,
    }

    /**
     * Both callbacks default to no-ops, so a listener overrides only what it needs. onPageChanged
     * receives the locator that emitCurrentLocator has just written after a move.
     */
    interface PaginationListener {
        fun onPageChanged(locator: Locator) {}

        fun onPageLoaded() {}
    }

    /**
     * Stays null until the book is loaded. Most chapter-level helpers return early or give up
     * while it is null, and goToHref reads the chapter repository instead.
     */
    var allChapters: List<BookChapter>? = null
    private var bookFilePath: String? = null
    var currentBook: Book? = null
    /**
     * Written from the Default-dispatcher job in relayoutCurrentAndAdjacent and read again inside
     * layout callbacks and cancelCurrentChapterRelayout. The volatile makes each write visible
     * across those threads.
     */
    @Volatile
    internal var currentChapterRelayout: TextChapter? = null
    private var currentChapterRelayoutJob: Job? = null
    private var highlightChapterResolutionJob: Job? = null
    /**
     * Bumped on every change of a highlight group. reapplyHighlightDecorationsOnChapter stores the
     * value it painted with in appliedHighlightDecorationRevisions, so each chapter's entry tells
     * which revision its marks reflect.
     */
    internal var highlightDecorationRevision = 0L
    internal var initialLocator: Locator? = null
    /**
     * Selects the TXT content source and line splitter and the TXT-only locator keys in
     * emitCurrentLocator. It also turns off the locator codec and CFI building.
     */
    internal var isTxtBook = false
    /**
     * Only remembers the last answer of isLocatorVisible, so that a log line is written when the
     * answer changes.
     */
    private var lastVisibleState: Boolean? = null
    var listener: Listener? = null
    var locatorCodec: NativeLocatorCodec? = null
    /**
     * The chapter the current locatorCodec was built for. installLocatorCodecForChapter returns
     * the existing codec without reloading when asked for the same index.
     */
    private var locatorCodecChapterIndex: Int? = null
    /**
     * Chapter centerIndex + 2, laid out ahead of time, with its index kept in lookaheadIndex (-1
     * when none). preloadAdjacentChapters hands it to the controller's next slot once it becomes
     * the next visible chapter.
     */
    internal var lookaheadNextChapter: TextChapter? = null
    var menuExpandedProvider: (() -> Boolean)? = null
    var nativeSearchService: NativeSearchService? = null
    /**
     * Where the next TTS token is expected to start. reapplyTtsUtteranceOnCurrentChapter resets it
     * to the utterance start, and each painted token moves it one past that token's start.
     */
    private var nextTtsTokenPos = 0
    var onMenuToggleRequested: (() -> Unit)? = null
    var onUserTouchStateChanged: ((Boolean) -> Unit)? = null
    var onUserVerticalScroll: (() -> Unit)? = null
    private var oneHandedModeSupported = false
    var paginationListener: PaginationListener? = null
    /**
     * Pending targets, written just before ReadBookController.openChapter or jumpToChapter when
     * the wanted position lies in a chapter not yet laid out. They hold a page offset, an
     * in-chapter progression, a char offset, a highlight locator, a search hit and a
     * table-of-contents fragment. goToChapterPageOffset clears pendingChapterProgression, so that
     * only its offset stays set.
     */
    internal var pendingChapterPageOffset: Int? = null
    internal var pendingChapterProgression: Double? = null
    internal var pendingCharOffsetJump: Int? = null
    internal var pendingHighlightJumpLocator: Locator? = null
    internal var pendingSearchHighlight: PendingSearchHighlight? = null
    internal var pendingTocFragment: String? = null
    private var progressPersistJob: Job? = null
    var readView: ReadView? = null
    private var rootWrapper: FrameLayout? = null
    private var selectionController: NativeSelectionController? = null
    /**
     * True while page counts come from laying out every chapter exactly.
     * fallBackFromShortBookExactPagination turns it off once, and preloadForPaginationMode picks
     * exact or adjacent preloading from it.
     */
    internal var shortBookExactPaginationEnabled = false
    internal var shortBookExactPaginationJob: Job? = null
    /**
     * The chapter currently carrying TTS token paint. It is kept so the paint can be cleared there
     * when the token moves to another chapter or the token list empties;
     * ttsUtteranceDecoratedChapter does the same for utterances.
     */
    private var ttsTokenDecoratedChapter: TextChapter? = null
    /**
     * Set by the apply methods to whether the last paint landed. It is only written when a redraw
     * is requested.
     */
    internal var ttsTokenFresh = false
    private var ttsUtteranceDecoratedChapter: TextChapter? = null
    internal var ttsUtteranceFresh = false
    var footnoteForceMode = FootnoteForceMode.AUTO

    /**
     * Wired at construction, so selection events are forwarded from the start. They go through
     * listener?. and are dropped while no listener is set.
     */
    val selectionAdapter = NativeSelectionAdapter().apply { wireListener() }

    /**
     * Starts at a locator whose href is "placeholder". catalogHref, matchingChapterIndicesByHref
     * and go all treat that href as naming no chapter, and onCreate replaces the value with the
     * initial locator when one was passed.
     */
    internal val _currentLocator = MutableStateFlow(
        Locator(
            href = Url("placeholder")!!,
            mediaType = MediaType.XHTML,
        )
    )
    override val currentLocator: StateFlow<Locator> = _currentLocator

    /**
     * Chapter indices passed to nextVisibleChapterIndex and previousVisibleChapterIndex, so that
     * preloading and previous-chapter moves step over them.
     */
    internal var hiddenEmptyChapterIndices: Set<Int> = emptySet()
    /**
     * The center chapter of the running exact-pagination job, or -1 when there is none.
     * preloadForPaginationMode cancels the job when asked for a different center.
     */
    internal var shortBookExactPaginationCenterIndex = -1
    /**
     * Each call of cancelCurrentChapterRelayout increments it. A relayout job captures the value
     * at launch and discards its result once the counter has moved on, so a late layout never
     * overwrites a newer one.
     */
    internal val currentChapterRelayoutGeneration = AtomicLong(0L)
    internal var lookaheadIndex = -1
    var nativeTableOfContents: List<Link> = emptyList()
    /**
     * Keeps per-chapter page counts and the mapping between display page indices and chapter
     * pages. It is built with DEFAULT_PAGES_PER_CHAPTER, and whenever one of its methods reports a
     * change this class emits on _pageCountUpdates.
     */
    internal val stablePageCountController = StablePageCountController(DEFAULT_PAGES_PER_CHAPTER)

    /**
     * A signal with no payload. replay = 1 lets a collector that subscribes late still see the
     * last signal. The extra slot with DROP_OLDEST means tryEmit never suspends or fails, so
     * callers on the main thread can emit freely.
     */
    internal val _pageCountUpdates = MutableSharedFlow<Unit>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val pageCountUpdates: SharedFlow<Unit> = _pageCountUpdates

    /**
     * The latest decorations per highlight group ("underlines" and "note"). They are kept so that
     * any chapter laid out later can be cleared and repainted from them.
     */
    internal val pendingHighlightDecorations = mutableMapOf<String, List<Decoration>>()
    /**
     * Keyed by object identity, so two TextChapter instances for the same chapter index, such as
     * an old layout and a new one, keep separate revision entries.
     */
    internal val appliedHighlightDecorationRevisions = IdentityHashMap<TextChapter, Long>()

    internal var pendingTtsUtterance: List<Decoration> = emptyList()
    internal var pendingTtsToken: List<Decoration> = emptyList()
    /**
     * The char range of the painted utterance in its chapter, end exclusive; both are -1 until an
     * utterance is painted. reapplyTtsTokenOnCurrentChapter limits its token search to this range.
     */
    private var ttsUtteranceChapterStart = -1
    private var ttsUtteranceChapterEnd = -1

    /**
     * Callers iterate over a toList copy, so a listener may add or remove listeners while it is
     * being notified.
     */
    internal val inputListeners = mutableListOf<InputListener>()
    private var clickToPageSupported = true

    /**
     * Rebuilt by the click-to-page, one-handed, page-animation and scroll setters, because
     * currentOverflow captures the settings at the moment it runs.
     */
    private val _overflow = MutableStateFlow(currentOverflow())
    override val overflow: StateFlow<OverflowableNavigator.Overflow> = _overflow
    /**
     * The last non-scroll page animation (pageAnim 3 is scroll), restored by setScrollMode(false).
     * It starts at 2.
     */
    private var lastHorizontalPageAnim = 2
    /**
     * onDestroyView clears ReadBookController.callback only when it is still this instance, so a
     * newer fragment that installed its own callback keeps it.
     */
    internal val readBookCallBack: ReadBookController.CallBack = NativeReadBookCallback(this)

    // Moves startPos forward to the first paragraph before endPos whose element has non-blank text.
    private fun advanceStartPosToVisibleParagraph(chapterIndex: Int, startPos: Int, endPos: Int): Int {
        val book = currentBook ?: return startPos
        val chapters = allChapters ?: return startPos
        val chapterInfo = chapters.getOrNull(chapterIndex) ?: return startPos
        val parsed = ChapterDocumentLoader.loadBuildResult(book, chapterInfo) ?: return startPos
        val table = parsed.paragraphSourceTable ?: return startPos
        // The paragraph table may hold the chapter under another index than its position in
        // allChapters. Its first index is therefore used, and chapterIndex only when the table
        // holds none.
        val physicalIndex = table.allChapterIndices().firstOrNull() ?: chapterIndex
        val entries = table.entriesForChapter(physicalIndex) ?: return startPos
        if (entries.isEmpty()) return startPos
        val doc = ChapterDocumentLoader.loadDocument(book, chapterInfo) ?: return startPos
        // The search starts at the paragraph that holds startPos, or at the first paragraph when
        // none does.
        val startEntryIdx = table.findParagraphIndexByChapterPos(physicalIndex, startPos) ?: 0
        for (i in startEntryIdx until entries.size) {
            val entry = entries[i]
            if (entry.paragraphStartPosInChapter >= endPos) break
            // Only the first DOM step of each paragraph is looked up, among the direct children of
            // the loaded document. A paragraph without steps counts as blank.
            val element = if (entry.domStepSequence.isNotEmpty()) {
                findElementByMixedStep(doc, entry.domStepSequence[0])
            } else null
            val text = element?.text().orEmpty()
            if (text.isNotBlank()) {
                // maxOf keeps startPos when the visible paragraph began before it. Example: a
                // startPos of 120 inside a visible paragraph starting at 100 gives 120. If the
                // paragraph at 120 is blank and the next one, starting at 150, has text, the
                // result is 150. Any missing data returns startPos unchanged.
                return maxOf(startPos, entry.paragraphStartPosInChapter)
            }
        }
        return startPos
    }

    /**
     * Does nothing when the group's new list equals the stored one. Otherwise it bumps the
     * revision and clears and repaints every cached chapter. Whether any chapter carried highlight
     * marks is checked before and after, and the page is redrawn only when either check found
     * some, so decorations that touch no loaded text cost no redraw.
     */
    private fun applyHighlightDecorations(decorations: List<Decoration>, group: String) {
        if (pendingHighlightDecorations[group] == decorations) return
        pendingHighlightDecorations[group] = decorations
        highlightDecorationRevision++
        val cachedChapters = highlightDecorationCachedChapters()
        val hadBeforeClear = cachedChapters.any { hasHighlightDecoration(it) }
        cachedChapters.forEach(::reapplyHighlightDecorationsOnChapter)
        val hasAfterApply = cachedChapters.any { hasHighlightDecoration(it) }
        if (hadBeforeClear || hasAfterApply) {
            readView?.invalidateTextPage()
            readView?.upContent(invalidateIfNeeded = false)
        }
    }

    /**
     * Only the first decoration is used. Its highlight text is the query, its
     * "nativeOrdinalInHref" extra picks the occurrence (clamped to at least 0, default 0), and
     * "charOffsetInChapter" gives a fallback offset (-1 when missing). An empty list clears any
     * current search marks and returns.
     */
    private suspend fun applySearchDecorations(decorations: List<Decoration>) {
        if (decorations.isEmpty()) {
            cancelSearchHighlight()
            return
        }

        val firstHighlight = decorations.firstOrNull() ?: return
        val hitLocator = firstHighlight.locator
        // A hit without highlight text carries no query, so it is dropped and existing marks stay.
        val query = hitLocator.text.highlight?.takeIf { it.isNotEmpty() } ?: return
        val textBefore = hitLocator.text.before.orEmpty()
        val ordinalInHref = (firstHighlight.extras["nativeOrdinalInHref"] as? Int)?.coerceAtLeast(0) ?: 0
        val charOffsetInChapter = (hitLocator.locations.otherLocations["charOffsetInChapter"] as? Number)?.toInt() ?: -1
        val targetChapterIndex = resolveChapterIndexFromLocator(hitLocator) ?: ReadBookController.durChapterIndex
        val currentIndex = ReadBookController.durChapterIndex
        // For another chapter, the hit is stored and that chapter is opened at offset 0, so the
        // hit can be applied once the chapter has loaded.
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

        // The current chapter may be missing or may still have no pages. The hit is then stored
        // the same way instead of being lost.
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

    /**
     * Finds the hit in the current chapter, clears old marks, moves to the page holding it and
     * marks its columns after the page has changed. If the occurrence search fails, it checks the
     * given char offset, first exactly and then within 200 chars on each side. If that also fails,
     * it tries the adjacent chapters.
     */
    internal fun applySearchHighlightToCurrentChapter(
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
                    // indexOf searches from windowStart to the end of the chapter, so a match is
                    // kept only when it starts before windowEnd. Example: offset 1000 in a
                    // 5000-char chapter gives the window 800..1200. A match at 1150 is kept; one
                    // at 1300 gives -1.
                    if (idx in windowStart until windowEnd) idx else -1
                }
            } else located
        }
        // The hit is not in this chapter, so the adjacent laid-out chapters are scanned and, on a
        // match, opened with the hit pending.
        if (refElement < 0) {
            tryRecoverByScanningAdjacent(query, textBefore)
            return
        }
        cancelSearchHighlight()

        val pages = chapter.pages
        val safeLength = query.length
        var targetPageIndex = 0
        // Picks the first page whose last non-title line ends after the hit, skipping pages that
        // hold only title lines. Example: pages ending at 500 and 1000 and a hit at 700 give page
        // 1. When no page qualifies, the last page with content lines is kept.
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
        // Posted so the marking runs after setPageIndex has taken effect and reads the text page
        // that curPage shows at that moment. The locator is emitted from there too.
        readView.post {
            val curPage = readView.curPage
            val textPage = curPage.textPage ?: return@post
            markSearchResultColumns(textPage, refElement, safeLength, pages, targetPageIndex)
            readView.curPage.invalidate()
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
        }
    }

    /**
     * The order matters. The running relayout is cancelled before the style changes, the layout
     * size is synced, and the cached chapters stop laying out and are cleared. The
     * exact-pagination job and the page-count model are reset too, because all of them were
     * computed with the old style. relayoutCurrentAndAdjacent then lays out again.
     */
    private fun applyStyleAndRefresh() {
        val view = readView ?: return
        cancelCurrentChapterRelayout()
        view.upStyle()
        // Sync ChapterProvider layout size with the content view dimensions,
        // falling back to the ReadView size when the content view is not measured yet.
        val contentWidth = view.curPage.contentTextView.width
        val contentHeight = view.curPage.contentTextView.height
        val providerWidth = if (contentWidth > 0) contentWidth else view.width
        val providerHeight = if (contentHeight > 0) contentHeight else view.height
        // A zero width or height is never pushed to ChapterProvider; the previous size stays.
        if (providerWidth > 0 && providerHeight > 0) {
            ChapterProvider.updateLayoutSize(providerWidth, providerHeight)
        }
        ReadBookController.curChapter?.cancelLayout()
        ReadBookController.prevChapter?.cancelLayout()
        ReadBookController.nextChapter?.cancelLayout()
        shortBookExactPaginationJob?.cancel()
        shortBookExactPaginationJob = null
        shortBookExactPaginationCenterIndex = -1
        stablePageCountController.invalidateModelForLayoutChange()
        ReadBookController.clearChapters()
        relayoutCurrentAndAdjacent()
    }

    /**
     * A redraw happens when the token was painted, always for an EPUB book, and when a non-empty
     * list was just cleared. Only a TXT book whose token could not be placed skips it, leaving the
     * screen as it was. ttsTokenFresh is written only in the redraw branch.
     */
    private fun applyTtsTokenDecorations(decorations: List<Decoration>) {
        val wasEmpty = pendingTtsToken.isEmpty()
        pendingTtsToken = decorations
        val applied = reapplyTtsTokenOnCurrentChapter()
        if (applied || !isTxtBook || (!wasEmpty && decorations.isEmpty())) {
            ttsTokenFresh = applied
            readView?.invalidateTextPage()
            readView?.upContent(invalidateIfNeeded = false)
        }
    }

    /**
     * Same rules as the token variant, applied to the utterance fields.
     */
    private fun applyTtsUtteranceDecorations(decorations: List<Decoration>) {
        val wasEmpty = pendingTtsUtterance.isEmpty()
        pendingTtsUtterance = decorations
        val applied = reapplyTtsUtteranceOnCurrentChapter()
        if (applied || !isTxtBook || (!wasEmpty && decorations.isEmpty())) {
            ttsUtteranceFresh = applied
            readView?.invalidateTextPage()
            readView?.upContent(invalidateIfNeeded = false)
        }
    }
    /**
     * Pure helpers that read no instance state, together with the argument keys and
     * decoration-group names.
     */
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

        /** Shared by every instance of this fragment, not held per instance. */
        @JvmStatic
        var activeReadView: ReadView? = null

        /**
         * Points at the selection controller of the fragment that installed one last.
         * onDestroyView clears it only when it still points at this fragment's controller.
         */
        @JvmStatic
        var activeSelectionController: NativeSelectionController? = null

        /**
         * Each key is written only for a non-null value. The keys equal ARG_INITIAL_LOCATOR and
         * ARG_BOOK_FILE_PATH, which onCreate reads back.
         */
        fun newInstance(
            publication: Publication,
            initialLocator: Locator?,
            bookFilePath: String? = null,
        ): NativeNavigatorFragment {
            return NativeNavigatorFragment(publication).apply {
                arguments = Bundle().apply {
                    if (initialLocator != null) {
                        putParcelable("native_initial_locator", initialLocator)
                    }
                    if (bookFilePath != null) {
                        putString("native_book_file_path", bookFilePath)
                    }
                }
            }
        }

        /**
         * URL-decodes the whole href once, keeping the raw text when decoding throws, then splits
         * at the first '#'. Example: "Text/a%20b.xhtml#n1" gives ("Text/a b.xhtml", "n1"), and
         * "ch2.xhtml" gives ("ch2.xhtml", ""). URLDecoder also turns '+' into a space.
         */
        internal fun splitCatalogHref(href: String): Pair<String, String> {
            val decoded = runCatching {
                URLDecoder.decode(href, "UTF-8")
            }.getOrDefault(href)
            return decoded.substringBefore("#") to decoded.substringAfter("#", "")
        }

        // 有高亮文本或 CFI 片段时不生成目录 href；否则取首个非空片段拼到 href 上。
        internal fun catalogHref(href: String, fragments: List<String>, highlight: String?): String? {
            if (!highlight.isNullOrEmpty()) return null
            if (fragments.any { it.startsWith("epubcfi(") }) return null
            val anchor = fragments.firstOrNull { !it.isBlank() } ?: return null
            if (href.isBlank() || href == "placeholder") return null
            // An href that already holds '#' is returned unchanged, and the anchor is not added a
            // second time. Example: "ch1.xhtml" with fragments ["", "sec2"] gives
            // "ch1.xhtml#sec2".
            return if ('#' in href) href else "$href#$anchor"
        }

        /**
         * Maps a TXT chapter fragment to the position of that chapter in a list of global chapter
         * indices. Example: "readium-txt-chapter-5" against [3, 5, 7] gives 1. Against [3, 7], or
         * for a non-TXT fragment, it gives null.
         */
        internal fun txtCatalogTargetListIndex(
            fragment: String,
            chapterIndices: List<Int>,
        ): Int? {
            val globalIndex = txtFragmentChapterIndex(fragment) ?: return null
            val listIndex = chapterIndices.indexOf(globalIndex)
            return if (listIndex >= 0) listIndex else null
        }

        /**
         * The rules apply in order. A non-popup link or ALWAYS_JUMP gives DEFAULT. A shared href
         * with inline html gives ALT_FALLBACK even when the table would hit. After that, a table
         * hit gives TABLE_HIT, inline html alone gives ALT_FALLBACK, and anything else gives
         * DEFAULT. Example: a popup link under AUTO, with a table hit and inline html, gives
         * TABLE_HIT; with hrefIsShared it gives ALT_FALLBACK.
         */
        internal fun resolveFootnotePopupDispatch(
            linkType: LinkType,
            forceMode: FootnoteForceMode,
            tableWouldHit: Boolean,
            inlineFootnoteHtml: String?,
            hrefIsShared: Boolean = false,
        ): FootnotePopupDispatch {
            if (linkType != LinkType.FootnotePopup) return FootnotePopupDispatch.DEFAULT
            if (forceMode == FootnoteForceMode.ALWAYS_JUMP) return FootnotePopupDispatch.DEFAULT
            if (hrefIsShared &&
                !inlineFootnoteHtml.isNullOrBlank()
            ) {
                return FootnotePopupDispatch.ALT_FALLBACK
            }
            return when {
                tableWouldHit -> FootnotePopupDispatch.TABLE_HIT
                !inlineFootnoteHtml.isNullOrBlank() -> FootnotePopupDispatch.ALT_FALLBACK
                else -> FootnotePopupDispatch.DEFAULT
            }
        }

        internal fun isInitialChapterCallbackCurrent(
            expectedChapterIndex: Int,
            currentChapterIndex: Int,
        ): Boolean = expectedChapterIndex == currentChapterIndex

        internal fun shouldFallbackUnresolvedInternalLink(
            linkType: LinkType,
            targetResolved: Boolean,
        ): Boolean = linkType == LinkType.Internal && !targetResolved

        internal fun displayChapterTitle(rawTitle: String): String = rawTitle.trim()

        /**
         * An explicit index wins. Otherwise only an href ending in a TXT chapter fragment yields
         * one.
         */
        internal fun initialNativeChapterIndex(
            explicitChapterIndex: Int?,
            locatorHref: String,
        ): Int? = explicitChapterIndex ?: txtFragmentChapterIndex(locatorHref)

        /**
         * A precise position wins. With highlight text, only a located, non-negative position
         * counts, and a progression of exactly 0.0 means the chapter start. Anything else returns
         * null, so the caller must find the position another way.
         */
        internal fun initialChapterPosition(
            precisePosition: Int?,
            progression: Double,
            hasTextHighlight: Boolean,
            locatedHighlightPosition: Int?
        ): Int? = when {
            precisePosition != null -> precisePosition
            hasTextHighlight -> locatedHighlightPosition?.takeIf { it >= 0 }
            progression == 0.0 -> 0
            else -> null
        }

        /**
         * Positions are 1-based: position 3 matches chapter index 2. Null, 0 and negative
         * positions match no chapter.
         */
        internal fun locatorPositionMatchesChapter(locatorPosition: Int?, chapterIndex: Int): Boolean =
            locatorPosition != null && locatorPosition > 0 && locatorPosition - 1 == chapterIndex

        /**
         * Accepts either a whole href or a bare fragment, because substringAfterLast falls back to
         * the whole string. Example: "book.txt#readium-txt-chapter-12" gives 12, while
         * "readium-txt-chapter-x" and "ch1.xhtml" give null.
         */
        internal fun txtFragmentChapterIndex(hrefOrFragment: String): Int? {
            val fragment = hrefOrFragment.substringAfterLast('#', hrefOrFragment)
            if (!fragment.startsWith("readium-txt-chapter-")) return null
            return fragment
                .removePrefix("readium-txt-chapter-")
                .toIntOrNull()
        }

        // 按解码后的 href 以及去掉首尾斜杠后的路径后缀匹配章节。
        internal fun matchingChapterIndicesByHref(
            rawHref: String,
            chapterHrefs: List<String>
        ): List<Int> {
            // The fragment is cut off before decoding, so matches compare paths only.
            fun decodeHref(href: String): String {
                val path = href.substringBefore("#")
                return runCatching {
                    URLDecoder.decode(path, "UTF-8")
                }.getOrElse { path }
            }

            if (rawHref.isBlank() || rawHref == "placeholder") return emptyList()

            val exactHref = decodeHref(rawHref)
            val relativeHref = exactHref.trim().trimEnd('/')
            return chapterHrefs.indices.filter { i ->
                val decoded = decodeHref(chapterHrefs[i])
                val rel = decoded.trim().trimEnd('/')
                // A chapter matches when the decoded paths are equal, are equal after trimming
                // trailing slashes, or when either contains the other preceded by '/'. Example:
                // "Text/ch1.xhtml" matches "OEBPS/Text/ch1.xhtml" through the "/Text/ch1.xhtml"
                // check. Several chapters sharing one file all match, which is why callers check
                // for a single hit.
                decoded == exactHref ||
                    rel == relativeHref ||
                    decoded.contains("/$relativeHref") ||
                    relativeHref.contains("/$rel")
            }
        }

        /**
         * The native keys win over the generic ones: nativeChapterIndex, else chapterIndex, and
         * nativeChapterStartPos, else charOffsetInChapter. Both values must exist, the index must
         * be below chapterCount, and the position must not be negative. Example: {chapterIndex: 4,
         * charOffsetInChapter: 230} with 10 chapters gives (4, 230); an index of 10 gives null.
         */
        internal fun nativePageLocatorTarget(
            otherLocations: Map<String, Any?>,
            chapterCount: Int,
        ): Pair<Int, Int>? {
            val chapterIndex =
                (otherLocations["nativeChapterIndex"] as? Number)?.toInt()
                    ?: (otherLocations["chapterIndex"] as? Number)?.toInt()
                    ?: return null
            val startPos =
                (otherLocations["nativeChapterStartPos"] as? Number)?.toInt()
                    ?: (otherLocations["charOffsetInChapter"] as? Number)?.toInt()
                    ?: return null
            return (chapterIndex to startPos).takeIf { (index, pos) ->
                index in 0..<chapterCount && pos >= 0
            }
        }

        /**
         * The inputs are clamped, so bad counts cannot divide by zero or leave the range. Example:
         * 10 chapters, chapter 3, page 5 of 20 gives (3 + 0.25) / 10 = 0.325. The formula stays
         * below 1 (chapter 9, page 19 of 20 gives 0.995), so the last page of the last chapter is
         * returned as exactly 1.0.
         */
        internal fun nativeTotalProgression(
            chapterIndex: Int,
            chapterCount: Int,
            pageIndex: Int,
            pageCount: Int,
        ): Double {
            val totalChapters = chapterCount.coerceAtLeast(1)
            val safeChapter = chapterIndex.coerceIn(0, totalChapters - 1)
            val totalPages = pageCount.coerceAtLeast(1)
            val safePage = pageIndex.coerceIn(0, totalPages - 1)
            if (safeChapter == totalChapters - 1 && safePage == totalPages - 1) return 1.0
            val pageRatio = safePage.toDouble() / totalPages.toDouble()
            return (safeChapter + pageRatio) / totalChapters.toDouble()
        }

        /**
         * Infers a chapter's page count from a restored page and the saved in-chapter progression.
         * The result is never below the pages already laid out, and never below 1. Example: page 6
         * at progression 0.3 gives 20, and with 25 loaded pages the result is 25. Page 0, or a
         * progression not strictly between 0 and 1, gives the loaded count.
         */
        internal fun estimatedRestoredChapterPageCount(
            restoredPageIndex: Int,
            savedProgression: Double,
            loadedPageCount: Int,
        ): Int {
            val minPageCount = loadedPageCount.coerceAtLeast(1)
            if (restoredPageIndex <= 0 || savedProgression <= 0.0 || savedProgression >= 1.0) {
                return minPageCount
            }
            val estimated = (restoredPageIndex / savedProgression).roundToInt()
            return estimated.coerceAtLeast(minPageCount)
        }

        /**
         * The factory wraps a publication whose manifest holds only a fixed identifier.
         */
        fun createDummyFactory(): FragmentFactory = NativeNavigatorFactory(
            Publication(
                manifest = Manifest(
                    metadata = Metadata(
                        identifier = "native-navigator-restoration"
                    )
                )
            )
        ).createFragmentFactory(null)

        enum class FootnotePopupDispatch { TABLE_HIT, ALT_FALLBACK, DEFAULT }
    }

    /**
     * Looks for the chapter among the controller's three cached slots and joins the non-blank
     * lines of the given paragraph without separators. '&' is replaced first, so the entities
     * added for '<' and '>' are not escaped again. An empty string means nothing was found, and
     * handleRoutedFootnote then shows no popup.
     */
    internal fun buildRoutedFootnoteHtml(chapterIdx: Int, paragraphIdx: Int, entry: FootnoteEntry): String {
        val chapter = listOfNotNull(
            ReadBookController.curChapter,
            ReadBookController.prevChapter,
            ReadBookController.nextChapter
        ).firstOrNull { it.position == chapterIdx } ?: return ""
        val text = buildString {
            chapter.pages.forEach { page ->
                page.lines.forEach { line ->
                    if (line.paragraphIdx != paragraphIdx || line.text.isBlank()) return@forEach
                    append(line.text)
                }
            }
        }.trim()
        if (text.isEmpty()) return ""
        val escaped = text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
        return "<p>$escaped</p>"
    }

    /**
     * The generation is incremented before the job is cancelled. A job that has already passed its
     * last suspension point therefore still sees a changed generation and drops its result.
     */
    private fun cancelCurrentChapterRelayout() {
        currentChapterRelayoutGeneration.incrementAndGet()
        currentChapterRelayoutJob?.cancel()
        currentChapterRelayoutJob = null
        currentChapterRelayout?.cancelLayout()
        currentChapterRelayout = null
    }

    /**
     * Also forgets a pending search, so a hit queued for another chapter is not applied later.
     * Without a ReadView nothing is cleared, the pending hit included.
     */
    private fun cancelSearchHighlight() {
        val readView = readView ?: return
        readView.curPage.clearSelection(true)
        // The hit's marks leave the chapter's pages.
        ReadBookController.curChapter?.pages?.forEach { page -> page.searchResult.onEach { it.setSearchResult(false) }.clear() }
        readView.textSelected = false
        pendingSearchHighlight = null
    }

    /**
     * Resets all four highlight fields, but only on marked columns; every other column stays
     * untouched.
     */
    private fun clearAllHighlightDecorationsOnChapter(tc: TextChapter) {
        tc.pagesSnapshot().forEach { page ->
            page.lines.forEach { line ->
                line.columns.forEach { col ->
                    if (col is TextColumn && col.isHighlightDecoration) {
                        col.isHighlightDecoration = false
                        col.highlightTint = 0
                        col.highlightNote = false
                        col.highlightDecorationId = null
                    }
                }
            }
        }
    }

    /**
     * Resets the token flag and tint only on marked columns. Utterance marks on the same columns
     * stay.
     */
    private fun clearTtsTokenHighlights(tc: TextChapter) {
        tc.pagesSnapshot().forEach { page ->
            page.lines.forEach { line ->
                line.columns.forEach { col ->
                    if (col is TextColumn && col.isTtsToken) {
                        col.isTtsToken = false
                        col.ttsTokenTint = 0
                    }
                }
            }
        }
    }

    /**
     * Same for utterance marks; token marks stay.
     */
    private fun clearTtsUtteranceHighlights(tc: TextChapter) {
        tc.pagesSnapshot().forEach { page ->
            page.lines.forEach { line ->
                line.columns.forEach { col ->
                    if (col is TextColumn && col.isTtsUtterance) {
                        col.isTtsUtterance = false
                        col.ttsUtteranceTint = 0
                    }
                }
            }
        }
    }

    /**
     * 将 [bodyElement] 下的 mixed DOM step 换算为只计元素节点的 step。
     */
    internal fun computeElementOnlyStep(bodyElement: Element, domStep: Int): Int =
        elementOnlyStepForMixedDomStep(bodyElement, domStep)

    /**
     * 计算高亮文本在 chapter.content 中的绘制长度。高亮跨行时，按最后一行在正文中的位置推算结尾。
     */
    private fun computePaintLength(content: String, chapterPos: Int, highlight: String): Int {
        if (!highlight.contains('\n')) return highlight.length
        // A line break and the whitespace after it collapse to a single "\n", so the highlight's
        // length can be compared with chapter text whose lines were trimmed.
        val normalizedHl = highlight.replace(Regex("\r?\n\\s*"), "\n")
        val searchEnd = minOf(chapterPos + normalizedHl.length + 10, content.length)
        val contentAround = content.substring(chapterPos, searchEnd)
        // The first 10 chars of the highlight's last line must appear in a short window after
        // chapterPos. Otherwise the normalized length, clipped to the chapter end, is used.
        val pattern = normalizedHl.substringAfterLast('\n').take(10)
        return if (contentAround.indexOf(pattern) < 0) {
            minOf(normalizedHl.length, content.length - chapterPos)
        } else {
            val lastPart = highlight.substringAfterLast('\n').trim()
            if (lastPart.isNotEmpty()) {
                val idx = content.indexOf(lastPart, chapterPos)
                // Otherwise the paint reaches the end of the first occurrence of the trimmed last
                // line at or after chapterPos. Example: the highlight "abc\n  def" at chapterPos
                // 100, with "def" found at 110, gives 110 - 100 + 3 = 13.
                if (idx >= 0) idx - chapterPos + lastPart.length
                else minOf(normalizedHl.length, content.length - chapterPos)
            } else {
                minOf(normalizedHl.length, content.length - chapterPos)
            }
        }
    }

    /**
     * Tokenizes the whole chapter, takes the sentence containing the clamped position and drops
     * its leading whitespace; ranges are inclusive, hence the +1 for the end. The locator comes
     * from the codec, else from the current locator, with start / length as progression and up to
     * 50 chars of context each side. Example: range 200..259 with two leading spaces gives start
     * 202, end 260, progression 0.202 in a 1000-char chapter. Empty content, no sentence or a
     * blank sentence gives null.
     */
    private fun createSentenceLocator(
        textChapter: TextChapter,
        chapterIndex: Int,
        chapterPosition: Int,
        language: Language?,
    ): Locator? {
        val content = textChapter.content
        if (content.isEmpty()) return null

        val safePosition = chapterPosition.coerceIn(0, content.lastIndex)
        val tokenizer = SentenceTokenizer(TextUnit.Sentence, language)
        val sentenceRange = tokenizer.tokenize(content).firstOrNull { range ->
            safePosition in range.first..range.last
        } ?: return null

        val sentenceText = content.substring(sentenceRange)
        val tokenOffset = sentenceText.length - sentenceText.trimStart().length
        val absoluteStart = sentenceRange.first + tokenOffset
        val absoluteEnd = sentenceRange.last + 1
        val highlight = content.substring(absoluteStart, absoluteEnd).takeIf { it.isNotBlank() } ?: return null
        val locator = locatorCodec?.encode(chapterIndex, absoluteStart) ?: _currentLocator.value
        val progression = absoluteStart.toDouble() / content.length
        return locator.copy(
            locations = locator.locations.copy(
                progression = progression,
                position = chapterIndex + 1,
            ),
            text = Locator.Text(
                before = content.substring((absoluteStart - 50).coerceAtLeast(0), absoluteStart),
                highlight = highlight,
                after = content.substring(absoluteEnd, minOf(absoluteEnd + 50, content.length)),
            ),
        )
    }

    /**
     * Whole-book progress from the chapter index plus the page ratio. Example: 10 chapters,
     * chapter 2, page 3 of 6 gives (2 + 0.5) / 10 = 0.25. The result is clamped to 0..1.
     */
    private fun currentContentProgress(): Double {
        val totalChapters = ReadBookController.chapterCount.coerceAtLeast(1)
        val totalPages = ReadBookController.curChapter?.pageSize?.coerceAtLeast(1) ?: 1
        val intraChapterProgress = ReadBookController.durPageIndex.coerceAtLeast(0).toDouble() / totalPages
        return ((ReadBookController.durChapterIndex + intraChapterProgress) / totalChapters).coerceIn(0.0, 1.0)
    }

    /**
     * The settings are copied into locals first, so the returned object is a fixed snapshot. A
     * later settings change needs a new call, which is why the setters reassign _overflow.
     */
    private fun currentOverflow(): OverflowableNavigator.Overflow {
        val twoPage = ColorPalette.layoutMode() == 3
        val clickToPage = clickToPageSupported
        val oneHanded = oneHandedModeSupported
        return object : OverflowableNavigator.Overflow {
            override val isTwoPage: Boolean = twoPage
            override val isOneHandedMode: Boolean = oneHanded
            override val isClickToPage: Boolean = clickToPage
        }
    }

    /**
     * Rebuilds the current locator from the controller's chapter, page and char offset, then
     * publishes it. For a TXT book it writes the chapter index and char offsets. For other books
     * it installs the codec for the chapter and builds a CFI range over the current page. Finally
     * it lets the page-count controller publish at the new progression. Nothing happens while the
     * controller has no book.
     */
    internal fun emitCurrentLocator() {
        val book = ReadBookController.book ?: return
        val chapter = ReadBookController.curChapter
        val chapterIdx = ReadBookController.durChapterIndex
        val chapterPos = ReadBookController.durCharOffset
        val pageIndex = ReadBookController.durPageIndex.coerceAtLeast(0)
        val liveChapterPages = chapter?.pageSize?.coerceAtLeast(1) ?: 1
        // A chapter still laying out may have only part of its pages. The recorded page count is
        // used then, but never fewer than the pages already there. Example: 4 pages laid out and
        // 12 recorded gives 12. A completed chapter uses its own count.
        val totalChapterPages = if (chapter?.isCompleted == true) {
            liveChapterPages
        } else {
            chapterPageCount(chapterIdx).coerceAtLeast(liveChapterPages)
        }
        val totalChapters = ReadBookController.chapterCount.coerceAtLeast(1)
        val totalProgression = Companion.nativeTotalProgression(
            chapterIdx,
            totalChapters,
            pageIndex,
            totalChapterPages
        )
        // The href is the chapter URL when present, else the book URL, and "placeholder" when
        // neither parses.
        val href = Url(chapter?.chapter?.url?.takeIf { it.isNotBlank() } ?: book.bookUrl)
            ?: Url("placeholder")!!
        // The end of the page on screen: its start plus its char count, on the clamped page index.
        // durCharOffset is used only when there is no chapter or page.
        val resolvedCharPos = chapter
            ?.let { currentLegadoChapter ->
                val safePageIndex = ReadBookController.durPageIndex
                    .coerceIn(0, currentLegadoChapter.pages.lastIndex.coerceAtLeast(0))
                currentLegadoChapter.pages.getOrNull(safePageIndex)
                    ?.let { page -> page.chapterPosition + page.charSize }
            }
            ?: chapterPos
        val title = chapter?.title?.trim { it.isWhitespace() || it == '\u3000' }
        val baseLocations: Map<String, Any> = if (isTxtBook) {
            mapOf(
                "chapterIndex" to chapterIdx,
                "charOffsetInChapter" to chapterPos,
                "charEndOffsetInChapter" to resolvedCharPos,
            )
        } else {
            emptyMap()
        }
        if (!isTxtBook) {
            installLocatorCodecForChapter(book, chapterIdx)
        }
        val cfiLocations: Map<String, Any> = if (!isTxtBook && chapter != null) {
            val content = chapter.content
            // The start moves past paragraphs without visible text, so the range begins on a
            // paragraph a reader can see.
            val cfiChapterPos = advanceStartPosToVisibleParagraph(chapterIdx, chapterPos, resolvedCharPos)
            val rawCfi = NativeSelectionAdapter.buildContentRangeCfi(
                chapterIdx,
                cfiChapterPos,
                resolvedCharPos,
                content,
                selectionAdapter.spineIndexLookup,
                selectionAdapter.paragraphLookup,
                selectionAdapter.paragraphElementLookup,
            )
            // 含 "!/2," 的区间 CFI 视为不可用
            if (rawCfi.contains("!/2,")) emptyMap() else parseFullCfi(rawCfi)
        } else {
            emptyMap()
        }
        // The CFI is rebuilt as a single fragment, "epubcfi(<packagePath>!<partialCfi>)", from the
        // parsed parts.
        val cfiFragments = cfiLocations.takeIf { it.isNotEmpty() }
            ?.let { cfi -> listOf("epubcfi(${cfi["packagePath"]}!${cfi["partialCfi"]})") }
            ?: emptyList()
        if (!isTxtBook && cfiLocations.isEmpty()) {
            Log.w("NativeBoot", "emitCurrentLocator missing standard CFI; current locator is not persistable")
        }
        // progression is measured within the chapter. totalProgression is clamped again, although
        // nativeTotalProgression already stays within 0..1.
        val locations = Locator.Locations(
            fragments = cfiFragments,
            progression = pageIndex.toDouble() / totalChapterPages,
            position = chapterIdx + 1,
            totalProgression = totalProgression.coerceIn(0.0, 1.0),
            otherLocations = baseLocations + cfiLocations,
        )
        _currentLocator.value = Locator(
            href = href,
            mediaType = MediaType.XHTML,
            title = title,
            locations = locations,
        )
        publishPageCountModelIfEligible(totalProgression)
    }

    /**
     * Runs only in exact mode. Once the policy finds the projected page total too large for the
     * chapter count, exact mode is abandoned for good.
     */
    internal fun enforceShortBookPageBudget(currentChapterPages: Int, chapterCount: Int) {
        if (!shortBookExactPaginationEnabled) return
        if (ShortBookExactPaginationPolicy.isProjectedPageCountEligible(currentChapterPages, chapterCount)) return
        fallBackFromShortBookExactPagination(
            "projected pages exceed budget: current=$currentChapterPages chapters=$chapterCount"
        )
    }

    /** 估算总内容大小与各章大小；TXT 取自文件偏移，EPUB 取自 ZIP 条目大小。 */
    internal fun estimateReflowableSourceProfile(
        file: File,
        chapters: List<BookChapter>,
    ): ReflowableSourceProfile? {
        if (chapters.isEmpty()) return null
        if (isTxtBook) {
            val totalSize = file.length().coerceAtLeast(1L)
            // Each TXT chapter runs from its start to its end, else to the next chapter's start,
            // else to the end of the file, and is never less than 1 byte. Example: starts 0, 4000
            // and 9000 in a 12000-byte file with no ends give 4000, 5000 and 3000.
            val sizes = LongArray(chapters.size) { index ->
                val chapter = chapters[index]
                val start = chapter.start?.coerceAtLeast(0L) ?: 0L
                val end = chapter.end
                    ?: chapters.getOrNull(index + 1)?.start
                    ?: totalSize
                (end - start).coerceAtLeast(1L)
            }
            return ReflowableSourceProfile(totalSize, sizes)
        }
        return runCatching {
            ZipFile(file).use { zip ->
                val entriesByPath = Collections.list(zip.entries()).associateBy { entry ->
                    normalizeArchiveEntryPath(entry.name)
                }
                val chapterPaths = chapters.map { chapter ->
                    normalizeArchiveEntryPath(chapter.url.substringBefore('#'))
                }
                // This return leaves the whole function, so a single chapter without a path gives
                // no profile at all.
                if (chapterPaths.any { it.isEmpty() }) return null
                // An exact path wins. Otherwise the first entry whose path ends with the chapter
                // path as a segment, or the reverse, is used. Any chapter without an entry gives
                // null.
                val entries = chapterPaths.map { path ->
                    entriesByPath[path] ?: entriesByPath.entries.firstOrNull { (entryPath, _) ->
                        entryPath.endsWith("/$path") || path.endsWith("/$entryPath")
                    }?.value ?: return null
                }
                // ZipEntry.size is -1 when the archive does not record it, and such a size makes
                // the profile unusable.
                if (entries.any { it.size < 0L }) return null
                // 同一文件被多章共用时均摊条目大小，总大小中该文件只计一次。
                val countsByPath = chapterPaths.groupingBy { it }.eachCount()
                // Example: a 9000-byte file shared by three chapters gives 3000 to each, and the
                // total counts the 9000 once.
                val chapterSizes = LongArray(chapters.size) { index ->
                    val shareCount = countsByPath[chapterPaths[index]]?.coerceAtLeast(1) ?: 1
                    (entries[index].size / shareCount).coerceAtLeast(1L)
                }
                val totalSize = chapterPaths
                    .withIndex()
                    .distinctBy { it.value }
                    .sumOf { entries[it.index].size.coerceAtLeast(1L) }
                ReflowableSourceProfile(totalSize, chapterSizes)
            }
        }.onFailure { e -> Log.w("NativeBoot", "pagination source size unavailable: ${e.message}") }.getOrNull()
    }

    /**
     * Only the Underline and Note styles carry a tint here. Every other style gives null, and
     * reapplyHighlightDecorationsOnChapter skips such decorations.
     */
    private fun extractTint(decoration: Decoration): Int? =
        when (val style = decoration.style) {
            is Decoration.Style.Underline -> style.tint
            is Decoration.Style.Note -> style.tint
            else -> null
        }

    /**
     * Runs at most once per enable. Page-count subscribers are signalled only when the controller
     * reports that dropping the exact-snapshot wait changed its model.
     */
    internal fun fallBackFromShortBookExactPagination(reason: String) {
        if (!shortBookExactPaginationEnabled) return
        shortBookExactPaginationEnabled = false
        Log.w("NativeBoot", "short-book exact pagination fallback: $reason")
        if (stablePageCountController.disableExactSnapshotWait(currentContentProgress())) {
            _pageCountUpdates.tryEmit(Unit)
        }
    }

    /**
     * The flag is consumed even when tc is no longer the current chapter. Only for the current
     * chapter is the position set to lastReadLength, and true tells the caller that this happened.
     */
    internal fun finalizePendingLandAtLastPage(tc: TextChapter): Boolean {
        if (!tc.pendingLandAtLastPage) return false
        tc.pendingLandAtLastPage = false
        if (ReadBookController.curChapter !== tc) return false
        ReadBookController.setDurChapterPos(tc.lastReadLength)
        return true
    }

    // 元素与文本节点合计序号 ×2 等于 domStep 时命中该元素。
    internal fun findElementByMixedStep(
        parent: Element,
        domStep: Int,
    ): Element? {
        var element = 0
        var text = 0
        for (node in parent.childNodes()) {
            when (node) {
                is TextNode -> text++
                is Element -> {
                    element++
                    val mixedStep = element + text
                    // Element and text children both count, and the step is twice the running
                    // count at the element. Example: children [text, p, text, div] give p the step
                    // 2 × (1 + 1) = 4 and div the step 2 × (2 + 2) = 8. An odd domStep never
                    // matches, and other node kinds are not counted.
                    if (mixedStep * 2 == domStep) return node
                }
            }
        }
        return null
    }

    /**
     * Searches the current, previous and next slots in that order, and only among chapters that
     * have pages.
     */
    private fun findTtsDecorationChapter(locator: Locator): TextChapter? =
        listOfNotNull(
            ReadBookController.curChapter,
            ReadBookController.prevChapter,
            ReadBookController.nextChapter,
        ).firstOrNull { it.pageSize > 0 && isLocatorInCurrentChapter(locator, it) }

    /**
     * Returns whichever cached slot holds that chapter index, or null when none does.
     */
    internal fun getTextChapterByIndex(chapterIndex: Int): TextChapter? =
        listOf(
            ReadBookController.prevChapter,
            ReadBookController.curChapter,
            ReadBookController.nextChapter,
        ).filterNotNull().firstOrNull { it.position == chapterIndex }

    private fun decodeHref(href: String): String =
        runCatching { URLDecoder.decode(href, "UTF-8") }.getOrDefault(href)

    /**
     * In the current chapter, the reader moves to the page holding the position. Otherwise an
     * animated turn is tried for a neighbouring chapter; the call in the when condition performs
     * the turn itself when it returns true. Anything else jumps with moveToChapter.
     */
    internal fun goToResolvedHighlightPosition(
        chapterIndex: Int,
        chapterPos: Int,
        animated: Boolean,
    ) {
        val targetChapter = getTextChapterByIndex(chapterIndex)
        when {
            chapterIndex == ReadBookController.durChapterIndex && targetChapter != null -> {
                val pageIndex = targetChapter.getPageIndexByCharIndex(chapterPos)
                ReadBookController.moveToPage(pageIndex)
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
            }
            // 相邻章高亮（上一章/下一章）用导航滑动动画；不支持/超出相邻章才退化到
            // moveToChapter 即时跳转。
            turnToAdjacentLocatorWithCurrentAnimation(chapterIndex, chapterPos, animated) -> Unit
            else -> ReadBookController.moveToChapter(chapterIndex, chapterPos)
        }
    }

    /**
     * True when any text column on any page of tc carries a highlight mark.
     */
    internal fun hasHighlightDecoration(tc: TextChapter): Boolean =
        tc.pagesSnapshot().any { page ->
            page.lines.any { line ->
                line.columns.any { column -> column is TextColumn && column.isHighlightDecoration }
            }
        }

    // 已缓存的章（上一章、当前章、下一章、预读下一章），按实例去重。
    private fun highlightDecorationCachedChapters(): List<TextChapter> {
        val chapters = ArrayList<TextChapter>()
        for (chapter in listOfNotNull(
            ReadBookController.prevChapter,
            ReadBookController.curChapter,
            ReadBookController.nextChapter,
            lookaheadNextChapter,
        )) {
            // The same TextChapter may sit in two slots. The identity check keeps one copy, so it
            // is not cleared and repainted twice.
            if (chapters.none { it === chapter }) {
                chapters.add(chapter)
            }
        }
        return chapters
    }

    /**
     * Loads the book and lays out the first chapter on the IO dispatcher, passing a logger that
     * prints each stage with the time since entry. Cancellation is rethrown so the caller's scope
     * unwinds. Any other failure is reported and swallowed, which leaves the reader without
     * content.
     */
    internal suspend fun initReadBookAndLoadFirstChapter(
        bookFilePath: String,
        readView: ReadView,
    ) {
        val startMs = SystemClock.elapsedRealtime()

        fun logOpenStage(
            stage: String,
            detail: String? = null,
        ) {
            val suffix = detail?.takeUnless { it.isBlank() }?.let { " $it" } ?: ""
            Log.d("NativeBoot", "openStage=$stage elapsedMs=${SystemClock.elapsedRealtime() - startMs}$suffix")
        }

        Log.d(
            "NativeBoot",
            "initReadBookAndLoadFirstChapter ENTER path=$bookFilePath rvSize=${readView.width}x${readView.height}",
        )
        try {
            withContext(Dispatchers.IO) {
                loadBookAndFirstChapter(bookFilePath, readView, ::logOpenStage)
            }
        } catch (e: CancellationException) {
            Log.d("NativeBoot", "initReadBook cancelled path=$bookFilePath")
            throw e
        } catch (e: Throwable) {
            AppLog.report("NativeNavigatorFragment initReadBook failed", e)
            Log.e("NativeBoot", "initReadBook EXCEPTION", e)
        }
    }

    /**
     * Returns null for TXT books. The codec is cached by chapter index. A new one is built from
     * the chapter's paragraph table, tied to the chapter's spine index when the selection adapter
     * knows it, and setLocatorCodec hands it to the adapter too. When the table cannot be loaded
     * it returns null, and the previous codec and its index stay installed.
     */
    internal fun installLocatorCodecForChapter(
        book: Book,
        chapterIndex: Int,
    ): NativeLocatorCodec? {
        if (isTxtBook) return null
        if (locatorCodecChapterIndex == chapterIndex) return locatorCodec
        val chapter = allChapters?.getOrNull(chapterIndex) ?: return null
        val table = ChapterDocumentLoader.loadChapterContent(book, chapter)?.paragraphSourceTable ?: return null
        val spineTable = selectionAdapter.spineIndexLookup
            ?.getOrNull(chapterIndex)
            ?.let { table.withSpineItemIndex(it) }
            ?: table
        val codec = NativeLocatorCodec(publication, spineTable)
        setLocatorCodec(codec)
        locatorCodecChapterIndex = chapterIndex
        return codec
    }

    /**
     * With both views present, it creates the controller once and later only refreshes its
     * adapter; the shared activeSelectionController follows. When either view is gone, the
     * controller is released and both references are cleared.
     */
    private fun installSelectionController() {
        val readView = readView
        val rootWrapper = rootWrapper
        if (readView != null && rootWrapper != null) {
            val controller = selectionController
            if (controller == null) {
                val created = NativeSelectionController(rootWrapper, readView, selectionAdapter)
                selectionController = created
                activeSelectionController = created
            } else {
                controller.selectionAdapter = selectionAdapter
            }
            return
        }
        selectionController?.release()
        selectionController = null
        activeSelectionController = null
    }

    /**
     * Matches when both hrefs are non-empty and either contains the other. EPUB books then accept
     * a 1-based position naming tc. For TXT books the book URL counts as a match too, and after
     * that any highlight or progression accepts the locator.
     */
    private fun isLocatorInCurrentChapter(
        locator: Locator,
        tc: TextChapter,
    ): Boolean {
        val locatorHref = locator.href.toString().takeIf { it.isNotEmpty() } ?: return false
        val chapterUrl = tc.chapter?.url?.takeIf { it.isNotEmpty() } ?: return false
        if (locatorHref == chapterUrl ||
            chapterUrl.contains(locatorHref) ||
            locatorHref.contains(chapterUrl)
        ) return true
        if (!isTxtBook && locatorPositionMatchesChapter(locator.locations.position, tc.position)) {
            return true
        }
        // TXT books: a 1-based locator position that names another chapter rules the locator out.
        if (isTxtBook) {
            val wantChapter = (locator.locations.position ?: 0) - 1
            if (wantChapter >= 0 && wantChapter != tc.position) return false
            val currentBookUrl = ReadBookController.book?.bookUrl
            if (currentBookUrl != null &&
                (
                    locatorHref == currentBookUrl ||
                        locatorHref.contains(currentBookUrl) ||
                        currentBookUrl.contains(locatorHref)
                    )
            ) {
                return true
            }
            // A highlight text or a progression is enough to accept the locator.
            if (locator.text.highlight != null ||
                locator.locations.progression != null
            ) {
                return true
            }
        }
        return false
    }

    /**
     * A locator counts as a persisted highlight only when three things hold. It has highlight
     * text, it lacks the chapter and offset keys that nativePageLocatorTarget would accept, and it
     * carries a CFI as a partialCfi entry or as an epubcfi fragment.
     */
    private fun isPersistedHighlightLocator(locator: Locator): Boolean {
        val hasSelectedText = !locator.text.highlight.isNullOrEmpty()
        if (!hasSelectedText) return false
        if (nativePageLocatorTarget(locator.locations.otherLocations, ReadBookController.chapterCount) != null) {
            return false
        }
        val partialCfi = locator.locations.otherLocations["partialCfi"] as? String
        if (!partialCfi.isNullOrBlank()) return true
        return locator.locations.fragments.any { it.startsWith("epubcfi(") }
    }

    /**
     * Loads the content of one chapter and starts its layout via [ChapterProvider].
     * Returns null when the index is out of range, the content is missing, or
     * [skipEmptyContent] is set and the chapter has no visible lines.
     */
    fun layoutChapter(
        book: Book,
        chapters: List<BookChapter>,
        chapterIndex: Int,
        skipEmptyContent: Boolean = false,
    ): TextChapter? {
        if (chapterIndex !in chapters.indices) return null
        val chapter = chapters[chapterIndex]
        Log.d("NativeBoot", "layoutChapter[$chapterIndex] getContent title=${chapter.title} url=${chapter.url} isTxt=$isTxtBook")
        // TXT and EPUB text come from different loaders. Null means the chapter's content is
        // missing.
        val contentText = if (isTxtBook) {
            TxtContentSource.contentLoader.load(book, chapter)
        } else {
            ChapterDocumentLoader.contentLoader.load(book, chapter)
        }
        Log.d("NativeBoot", "layoutChapter[$chapterIndex] getContent returned len=${contentText?.length ?: -1}")
        if (contentText == null) {
            Log.w("NativeBoot", "layoutChapter[$chapterIndex] getContent NULL → skip")
            return null
        }
        // A chapter whose start and end are both set and equal is a zero-length entry. For such
        // chapters, and for chapters generated without a pattern, the splitter gets false as its
        // last argument.
        val generatedSkeleton = chapter.start != null && chapter.end != null && chapter.start == chapter.end
        val title = chapter.title
        val textList = if (isTxtBook) {
            ChapterLineSplitter.Factory.create(book).split(
                book,
                chapter,
                contentText,
                !chapter.isGeneratedWithoutPattern && !generatedSkeleton,
            ).toMutableList().also { lines ->
                if (chapter.beforeTitleContent.isNotBlank()) {
                    // Text before the chapter title, when not blank, becomes the first line.
                    lines.add(0, chapter.beforeTitleContent)
                }
            }
        } else {
            // EPUB text is split on "\n". Each line loses surrounding spaces, tabs and carriage
            // returns, and empty lines are dropped.
            contentText
                .split("\n")
                .map { it.trim(' ', '\t', '\r') }
                .filter { it.isNotEmpty() }
                .toMutableList()
        }
        if (skipEmptyContent && textList.isEmpty()) {
            Log.d("NativeBoot", "layoutChapter[$chapterIndex] has no visible content → skip")
            return null
        }
        val bookContent = BookContent(false, textList)
        Log.d(
            "NativeBoot",
            "layoutChapter[$chapterIndex] calling getTextChapterAsync title=${chapter.title} lines=${textList.size}",
        )
        // Layout runs in lifecycleScope after this call returns, so the chapter may still be
        // growing. Callers attach a progress listener to learn when it is done.
        val tc = ChapterProvider.getTextChapterAsync(
            lifecycleScope,
            book,
            chapter,
            title,
            bookContent,
            chapters.size,
        )
        Log.d("NativeBoot", "layoutChapter[$chapterIndex] getTextChapterAsync returned tc hash=${System.identityHashCode(tc)} — waiting layout")
        return tc
    }

    /**
     * Lays out [chapterIndex] and suspends until its layout reports back through the
     * chapter's progress listener.
     */
    suspend fun layoutChapterAndAwait(
        book: Book,
        chapters: List<BookChapter>,
        chapterIndex: Int,
    ): TextChapter? {
        val tc = layoutChapter(book, chapters, chapterIndex) ?: return null
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { tc.setProgressListener(null) }
            tc.setProgressListener(object : LayoutListener {
                override fun onLayoutCompleted() {
                    // The isActive check keeps a callback after cancellation, or a second
                    // callback, from resuming the continuation again. A failed layout resumes with
                    // null rather than throwing.
                    if (cont.isActive) cont.resume(tc)
                }

                override fun onLayoutException(e: Throwable) {
                    Log.w("NativeBoot", "layoutChapter[$chapterIndex] layout failed", e)
                    if (cont.isActive) cont.resume(null)
                }
            })
        }
    }

    /**
     * Resolves a Locator into a char offset within the given chapter's display text, using the
     * stored native chapter index and start position when both are present, else the locator codec.
     */
    fun locateHighlightInChapter(
        content: String,
        locator: Locator,
        expectedChapterIndex: Int? = null,
    ): Int {
        val position = locator.locations.otherLocations
        val nativeChapter = (position["nativeChapterIndex"] as? Number)?.toInt()
            ?: (position["chapterIndex"] as? Number)?.toInt()
        val nativeStart = (position["nativeChapterStartPos"] as? Number)?.toInt()
            ?: (position["charOffsetInChapter"] as? Number)?.toInt()
        // The chapter and the start must both come from the keys, native names first; one without
        // the other falls through to the codec. Example: {chapterIndex: 3, charOffsetInChapter:
        // 150} with expected chapter 3 gives 150, and with expected chapter 4 it gives -1.
        val chapterPosition = if (nativeChapter != null && nativeStart != null) {
            nativeChapter to nativeStart
        } else {
            locatorCodec?.decode(locator)
        }
        return resolveHighlightChapterPosition(
            content.length,
            expectedChapterIndex,
            chapterPosition,
        )
    }

    /**
     * Locate the start char-position of a search highlight inside a chapter. Prefers an occurrence
     * index so repeated phrases bind 1-to-1; falls back to matching the text immediately before
     * the match, then to the first occurrence.
     */
    private fun locateSearchHit(content: String, textBefore: String, query: String, ordinalInHref: Int): Int {
        if (ordinalInHref >= 0) {
            var idx = content.indexOf(query)
            var k = 0
            // Steps past whole occurrences, so overlapping matches are not counted. Example: "ab"
            // in "abxab" with ordinal 1 gives 3. With ordinal 5 the occurrences run out, and the
            // text-before rule applies next.
            while (idx >= 0 && k < ordinalInHref) {
                idx = content.indexOf(query, idx + query.length)
                k++
            }
            if (idx >= 0) return idx
        }
        if (textBefore.isNotEmpty()) {
            val idx = content.indexOf(textBefore + query)
            // The result points past the context, at the query itself.
            if (idx >= 0) return idx + textBefore.length
        }
        return content.indexOf(query)
    }

    // Tries the stored start position, then positions around the progression, then the generic resolver.
    private fun locateTtsHighlightInChapter(content: String, locator: Locator): Int {
        val selectedText = locator.text.highlight
        if (selectedText.isNullOrEmpty()) return -1

        val nativeStart = (locator.locations.otherLocations["nativeChapterStartPos"] as? Number)?.toInt()
        // The stored start is accepted only if the highlight text really starts there.
        if (nativeStart != null &&
            nativeStart >= 0 &&
            nativeStart + selectedText.length <= content.length &&
            content.startsWith(selectedText, startIndex = nativeStart)
        ) {
            return nativeStart
        }

        val progression = locator.locations.progression
        if (progression != null && content.isNotEmpty()) {
            // Example: progression 0.5 in a 1000-char chapter gives 500. The text is tried at 500,
            // then at 499, then searched forward from 500.
            val approxStart = (progression * content.length).toInt()
                .coerceIn(0, content.lastIndex)
            if (approxStart + selectedText.length <= content.length &&
                content.startsWith(selectedText, startIndex = approxStart)
            ) {
                return approxStart
            }
            val nearbyStart = (approxStart - 1).coerceAtLeast(0)
            if (nearbyStart + selectedText.length <= content.length &&
                content.startsWith(selectedText, startIndex = nearbyStart)
            ) {
                return nearbyStart
            }
            val nearbyIndex = content.indexOf(selectedText, startIndex = approxStart)
            if (nearbyIndex >= 0) return nearbyIndex
        }

        return locateHighlightInChapter(content, locator)
    }

    /**
     * Builds a chapter-level locator only, with the book URL (or "placeholder") as href. It
     * carries the 1-based position and chapter / chapterCount as total progression. Example:
     * chapter 4 of 10 gives position 5 and 0.4.
     */
    private fun locatorFromChapterPos(chapterIndex: Int, chapterPos: Int): Locator {
        val book = ReadBookController.book
        val href = (book?.bookUrl ?: "").takeIf { it.isNotBlank() } ?: "placeholder"
        val base = Url(href)
            ?: Url("placeholder")!!
        val totalChapters = ReadBookController.chapterCount.coerceAtLeast(1)
        return Locator(
            href = base,
            mediaType = MediaType.XHTML,
            locations = Locator.Locations(
                position = chapterIndex + 1,
                totalProgression = (chapterIndex.toDouble() / totalChapters).coerceIn(0.0, 1.0),
            ),
        )
    }

    /**
     * Marks the text columns of [textPage] whose start falls inside the char range
     * [contentPosition, contentPosition + queryLength) as search results.
     */
    private fun markSearchResultColumns(
        textPage: TextPage,
        contentPosition: Int,
        queryLength: Int,
        @Suppress("UNUSED_PARAMETER") allPages: List<TextPage>,
        @Suppress("UNUSED_PARAMETER") pageIndex: Int,
    ) {
        val end = contentPosition + queryLength
        for (line in textPage.lines) {
            if (line.isTitle) continue
            val lineStart = line.chapterPosition
            val lineText = line.text
            val lineEnd = lineStart + lineText.length
            // Lines that do not overlap the hit are skipped, and title lines are never marked.
            if (lineEnd <= contentPosition || lineStart >= end) continue
            var colCursor = 0
            for (column in line.columns) {
                if (column !is TextColumn) continue
                val needle = column.charData
                // Columns are matched to the line text in order from a cursor, so repeated
                // characters map to successive occurrences. A column whose text is not found is
                // skipped without moving the cursor.
                val rel = lineText.indexOf(needle, colCursor)
                if (rel < 0) continue
                val absStart = lineStart + rel
                if (contentPosition <= absStart && absStart < end) {
                    column.setSearchResult(true)
                    textPage.searchResult.add(column)
                }
                colCursor = rel + needle.length
            }
        }
    }

    /**
     * Example: "/OEBPS/Text/ch%201.xhtml" becomes "OEBPS/Text/ch 1.xhtml". Backslashes become
     * slashes, so archive paths and chapter paths compare alike.
     */
    private fun normalizeArchiveEntryPath(rawPath: String): String {
        val decoded = runCatching { URLDecoder.decode(rawPath, Charsets.UTF_8.name()) }.getOrDefault(rawPath)
        return decoded.replace('\\', '/').trim().trim('/')
    }

    /** Normalises chapter-href strings. Splits off the trailing #fragment, URL-decodes,
     *  trims surrounding whitespace and slashes. */
    private fun normalizeChapterHref(href: String): String {
        val withoutFragment = href.substringBefore("#")
        val decoded = runCatching {
            URLDecoder.decode(withoutFragment, Charsets.UTF_8.name())
        }.getOrDefault(withoutFragment)
        return decoded.trim().trim('/')
    }

    /** Routes a link tap either to the listener as a footnote built from [altText] or to
     *  [dispatchLinkClick]. */
    private fun handleLinkClick(
        fragment: NativeNavigatorFragment,
        linkType: LinkType,
        href: String?,
        @Suppress("UNUSED_PARAMETER") position: Int,
        altText: String?,
    ) {
        href ?: return
        val anchorTable = AppState.anchorTable
        // routeIntent is true when the anchor table resolves the href to a footnote, and it goes
        // in as tableWouldHit. lookupHit goes in as hrefIsShared, so a known footnote link with
        // inline text shows that text directly.
        val routeIntent = linkType == LinkType.FootnotePopup &&
            anchorTable?.resolveAnchor(
                ReadBookController.durChapterIndex,
                href,
                linkType,
            ) is AnchorTable.Resolution.Footnote
        val lookupHit = linkType == LinkType.FootnotePopup &&
            AppState.isFootnoteLink(
                ReadBookController.durChapterIndex,
                href,
            )
        when (resolveFootnotePopupDispatch(linkType, fragment.footnoteForceMode, routeIntent, altText, lookupHit)) {
            FootnotePopupDispatch.ALT_FALLBACK ->
                fragment.listener?.onFootnoteActivated(FootnoteContent(altText!!, null, href), Rect())
            FootnotePopupDispatch.TABLE_HIT,
            FootnotePopupDispatch.DEFAULT,
            -> fragment.dispatchLinkClick(
                anchorTable,
                linkType,
                href,
                ReadBookController.durChapterIndex,
                Rect(),
            )
        }
    }

    /**
     * Reports the current page locator, not one built from the tapped decoration.
     */
    private fun handleDecorationClick(
        fragment: NativeNavigatorFragment,
        decorationId: String,
        anchor: Rect,
    ) {
        val locator = fragment.currentLocator.value
        fragment.listener?.onDecorationActivated(decorationId, locator, anchor)
    }

    /**
     * An empty paragraph text shows nothing. Otherwise the entry's first note id becomes the
     * title, and the source href is left empty.
     */
    private fun handleRoutedFootnote(
        fragment: NativeNavigatorFragment,
        chapterIdx: Int,
        paragraphIdx: Int,
        entry: FootnoteEntry,
        anchor: Rect,
    ) {
        val html = fragment.buildRoutedFootnoteHtml(chapterIdx, paragraphIdx, entry)
        if (html.isBlank()) return
        fragment.listener?.onFootnoteActivated(
            FootnoteContent(html, entry.noteIds.firstOrNull(), ""),
            anchor,
        )
    }

    private fun notifyInputListeners(fragment: NativeNavigatorFragment) {
        fragment.inputListeners.toList().forEach { it.onUserInput() }
    }

    /**
     * Watches a gesture without consuming it. DOWN stores the start point and rearms. MOVE fires
     * onUserVerticalScroll at most once per gesture: only when the view scrolls, no page animation
     * runs, and the move is mainly vertical beyond the touch slop. Example with a slop of 16: dy
     * 20 with dx 5 fires; dy 20 with dx 30 does not.
     */
    private fun handleTouchEvent(
        startX: Ref.FloatRef,
        startY: Ref.FloatRef,
        fired: Ref.BooleanRef,
        view: ReadView,
        touchSlop: Int,
        fragment: NativeNavigatorFragment,
        @Suppress("UNUSED_PARAMETER") webView: View,
        event: MotionEvent,
    ): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX.element = event.x
                startY.element = event.y
                fired.element = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (fired.element) return false
                if (!view.isScrollable || view.isAnimating) return false
                val deltaX = abs(event.x - startX.element)
                val deltaY = abs(event.y - startY.element)
                // Only fire when the user is actually swiping vertically with intent;
                // ignore noisy diagonals where horizontal displacement dominates.
                if (deltaY > touchSlop && deltaY > deltaX) {
                    fired.element = true
                    fragment.onUserVerticalScroll?.invoke()
                }
            }
        }
        // Returning false lets ReadView continue to its touch logic unchanged.
        return false
    }

    private fun isMenuExpanded(fragment: NativeNavigatorFragment): Boolean =
        fragment.menuExpandedProvider?.invoke() == true

    private fun hitCurrentPage(view: ReadView, x: Float, y: Float): Boolean =
        view.curPage.hitTest(x, y)

    private fun notifyTouchStateChanged(fragment: NativeNavigatorFragment, touching: Boolean) {
        fragment.onUserTouchStateChanged?.invoke(touching)
    }

    /** 触摸拦截层截获点击后，转发为菜单切换。 */
    private fun onTouchIntercepted() {
        Log.d("NativeBoot", "TouchInterceptingFrameLayout onIntercepted → onMenuToggleRequested")
        onMenuToggleRequested?.invoke()
    }

    /** 折叠块（details）开合后重新排版；非主线程时投递到 view。 */
    private fun onDetailsToggled(view: View, chapterIdx: Int, detailsIdx: Int, defaultOpen: Boolean) {
        Log.d(
            "NativeBoot",
            "details toggled chapterIdx=$chapterIdx detailsIdx=$detailsIdx defaultOpen=$defaultOpen → nowOpen=" +
                DetailsOpenState.isOpen(chapterIdx, detailsIdx, defaultOpen)
        )
        // applyStyleAndRefresh touches views, so off the main thread it is posted to the view.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyStyleAndRefresh()
        } else {
            view.post { applyStyleAndRefresh() }
        }
    }

    /** 当前章节已排好时原地定位，否则重新打开目标章节。 */
    private fun openResolvedPosition(chapterIndex: Int, chapterPos: Int) {
        val chapter = ReadBookController.curChapter
        if (chapterIndex == ReadBookController.durChapterIndex && chapter != null) {
            // The position is set directly, and pendingLandAtLastPage is cleared so the chapter
            // does not jump to its last page instead. The controller callback then redraws.
            ReadBookController.durCharOffset = chapterPos.coerceAtLeast(0)
            chapter.pendingLandAtLastPage = false
            ReadBookController.callback?.upContent()
        } else {
            ReadBookController.openChapter(chapterIndex, chapterPos)
        }
    }

    /**
     * Paints every text column whose chapter position falls in [chapterPos, chapterPos + length),
     * skipping indent columns. Columns that map to no text get Int.MIN_VALUE from
     * resolveTextColumnChapterPosition and never fall in range. Example: chapterPos 100 and length
     * 5 paint the columns at 100 through 104.
     */
    private fun paintHighlightOnChapter(
        tc: TextChapter,
        chapterPos: Int,
        length: Int,
        tint: Int,
        isNote: Boolean,
        decorationId: String?
    ) {
        if (length <= 0) return
        val end = chapterPos + length
        for (page in tc.pagesSnapshot()) {
            for (line in page.lines) {
                val lineStart = line.chapterPosition
                // Only lines that overlap the range are inspected.
                if (lineStart + line.charSize > chapterPos && lineStart < end) {
                    val indentSize = line.indentSize
                    line.columns.forEachIndexed { index, column ->
                        if (column is TextColumn && index >= indentSize) {
                            val columnPos = resolveTextColumnChapterPosition(line, index)
                            if (columnPos >= chapterPos && columnPos < end) {
                                column.highlightTint = tint
                                column.isHighlightNote = isNote
                                column.highlightDecorationId = decorationId
                                // 已是高亮时先复位再置位，保证样式变化被重新应用
                                if (!column.isHighlightDecoration) {
                                    column.isHighlightDecoration = true
                                } else {
                                    column.isHighlightDecoration = false
                                    column.isHighlightDecoration = true
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Which columns of a line fall in the range is left to TtsColumnRangeMapper. Only the tint and
     * the flag are set here; clearing is the caller's job.
     */
    private fun paintTtsTokenOnChapter(tc: TextChapter, chapterPos: Int, length: Int, tint: Int) {
        if (length <= 0) return
        val end = chapterPos + length
        for (page in tc.pagesSnapshot()) {
            for (line in page.lines) {
                val lineStart = line.chapterPosition
                if (lineStart + line.charSize > chapterPos && lineStart < end) {
                    for (column in TtsColumnRangeMapper.matchingColumns(line, chapterPos, end)) {
                        column.ttsTokenTint = tint
                        column.isTtsToken = true
                    }
                }
            }
        }
    }

    /**
     * Same as the token painter, but for the utterance fields.
     */
    private fun paintTtsUtteranceOnChapter(tc: TextChapter, chapterPos: Int, length: Int, tint: Int) {
        if (length <= 0) return
        val end = chapterPos + length
        for (page in tc.pagesSnapshot()) {
            for (line in page.lines) {
                val lineStart = line.chapterPosition
                if (lineStart + line.charSize > chapterPos && lineStart < end) {
                    for (column in TtsColumnRangeMapper.matchingColumns(line, chapterPos, end)) {
                        column.ttsUtteranceTint = tint
                        column.isTtsUtterance = true
                    }
                }
            }
        }
    }

    /**
     * upReadTime runs on the IO dispatcher. Callers that must wait for it use runBlocking.
     */
    private suspend fun persistReadRecord() {
        withContext(Dispatchers.IO) {
            ReadBookController.upReadTime()
        }
    }

    /** 预排当前章、前后可见章，以及 centerIndex + 2 的前瞻章。 */
    internal fun preloadAdjacentChapters(centerIndex: Int) {
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val rv = readView ?: return
        val nextIdx = nextVisibleChapterIndex(centerIndex, chapters.size, hiddenEmptyChapterIndices)
        // The lookahead is adopted only when it is exactly the next visible chapter, the next slot
        // is empty, and the same book is still loaded.
        if (lookaheadNextChapter != null &&
            nextIdx != null && lookaheadIndex == nextIdx &&
            ReadBookController.nextChapter == null &&
            ReadBookController.book?.bookUrl == book.bookUrl
        ) {
            // 前瞻章正好成为下一章：直接接管，免去重新排版
            val lookahead = lookaheadNextChapter!!
            ReadBookController.nextChapter = lookahead
            recordChapterPages(lookahead.position, lookahead.pageSize.coerceAtLeast(1), lookahead.isCompleted)
            rv.upContent(1)
            lookaheadNextChapter = null
            lookaheadIndex = -1
        } else if (lookaheadIndex != -1 && (nextIdx == null || lookaheadIndex != nextIdx)) {
            lookaheadNextChapter = null
            lookaheadIndex = -1
        }

        // Each slot is filled by an IO layout whose completion is posted to the view. The callback
        // checks that the same book is still loaded and that the reader is still at centerIndex,
        // so a late layout never fills a slot for another position. Page counts are recorded even
        // when the slot is not filled.
        if (centerIndex >= 0 && centerIndex < chapters.size && ReadBookController.curChapter == null) {
            lifecycleScope.launch(Dispatchers.IO) {
                val chapter = layoutChapter(book, chapters, centerIndex) ?: return@launch
                chapter.setProgressListener(object : LayoutListener {
                    override fun onLayoutCompleted() {
                        rv.post {
                            if (ReadBookController.book?.bookUrl != book.bookUrl) return@post
                            recordChapterPages(centerIndex, chapter.pageSize.coerceAtLeast(1), chapter.isCompleted)
                            if (ReadBookController.curChapter == null &&
                                ReadBookController.durChapterIndex == centerIndex
                            ) {
                                ReadBookController.curChapter = chapter
                                rv.upContent()
                            }
                        }
                    }
                })
            }
        }

        if (nextIdx != null && ReadBookController.nextChapter == null) {
            lifecycleScope.launch(Dispatchers.IO) {
                val chapter = layoutChapter(book, chapters, nextIdx) ?: return@launch
                chapter.setProgressListener(object : LayoutListener {
                    override fun onLayoutCompleted() {
                        rv.post {
                            if (ReadBookController.book?.bookUrl != book.bookUrl) return@post
                            recordChapterPages(nextIdx, chapter.pageSize.coerceAtLeast(1), chapter.isCompleted)
                            if (ReadBookController.nextChapter == null &&
                                ReadBookController.durChapterIndex == centerIndex
                            ) {
                                ReadBookController.nextChapter = chapter
                                rv.upContent(1)
                            }
                        }
                    }
                })
            }
        }

        val prevIdx = previousVisibleChapterIndex(centerIndex, chapters.size, hiddenEmptyChapterIndices)
        if (prevIdx != null && ReadBookController.prevChapter == null) {
            lifecycleScope.launch(Dispatchers.IO) {
                val chapter = layoutChapter(book, chapters, prevIdx) ?: return@launch
                chapter.setProgressListener(object : LayoutListener {
                    override fun onLayoutCompleted() {
                        rv.post {
                            if (ReadBookController.book?.bookUrl != book.bookUrl) return@post
                            recordChapterPages(prevIdx, chapter.pageSize.coerceAtLeast(1), chapter.isCompleted)
                            if (ReadBookController.prevChapter == null &&
                                ReadBookController.durChapterIndex == centerIndex
                            ) {
                                ReadBookController.prevChapter = chapter
                                rv.upContent(-1)
                            }
                        }
                    }
                })
            }
        }

        // The lookahead index is centerIndex + 2, without skipping hidden chapters. It is laid out
        // again unless it is already the stored lookahead.
        val lookaheadIdx = centerIndex + 2
        if (lookaheadIdx < chapters.size && lookaheadIndex != lookaheadIdx) {
            lifecycleScope.launch(Dispatchers.IO) {
                val chapter = layoutChapter(book, chapters, lookaheadIdx) ?: return@launch
                chapter.setProgressListener(object : LayoutListener {
                    override fun onLayoutCompleted() {
                        rv.post {
                            if (ReadBookController.book?.bookUrl != book.bookUrl) return@post
                            recordChapterPages(lookaheadIdx, chapter.pageSize.coerceAtLeast(1), chapter.isCompleted)
                            lookaheadNextChapter = chapter
                            lookaheadIndex = lookaheadIdx
                        }
                    }
                })
            }
        }
    }

    /**
     * A running exact job for another center is cancelled first, because preloadShortBookExactly
     * returns at once while a job is active.
     */
    internal fun preloadForPaginationMode(centerIndex: Int) {
        if (shortBookExactPaginationEnabled) {
            val job = shortBookExactPaginationJob
            if (job != null && job.isActive && shortBookExactPaginationCenterIndex != centerIndex) {
                shortBookExactPaginationJob?.cancel()
                shortBookExactPaginationJob = null
            }
            preloadShortBookExactly(centerIndex)
        } else {
            preloadAdjacentChapters(centerIndex)
        }
    }

    /** 短书精确分页：按策略给出的顺序逐章排版，得到准确页数。 */
    private fun preloadShortBookExactly(centerIndex: Int) {
        val job = shortBookExactPaginationJob
        if (job != null && job.isActive) return
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val rv = readView ?: return
        // The chapters whose page count is already exact.
        val exactChapters = chapters.indices.filterTo(LinkedHashSet()) {
            stablePageCountController.isChapterPageExact(it)
        }
        // 已知页数但尚未装入阅读器的相邻章节
        val countedNeighbours = buildSet {
            val prevIdx = previousVisibleChapterIndex(centerIndex, chapters.size, hiddenEmptyChapterIndices)
            if (prevIdx != null && ReadBookController.prevChapter == null &&
                stablePageCountController.chapterPageCount(prevIdx) > 0
            ) {
                add(prevIdx)
            }
            val nextIdx = nextVisibleChapterIndex(centerIndex, chapters.size, hiddenEmptyChapterIndices)
            if (nextIdx != null && ReadBookController.nextChapter == null &&
                stablePageCountController.chapterPageCount(nextIdx) > 0
            ) {
                add(nextIdx)
            }
        }
        // ShortBookExactPaginationPolicy decides which chapters to lay out and in what order.
        val order = ShortBookExactPaginationPolicy.chapterLayoutOrder(
            chapters.size,
            centerIndex,
            exactChapters,
            countedNeighbours
        )
        shortBookExactPaginationCenterIndex = centerIndex
        shortBookExactPaginationJob = lifecycleScope.launch(Dispatchers.IO) {
            for (index in order) {
                // Checked between chapters, so cancellation stops the loop before the next layout.
                // A chapter that fails to lay out is skipped.
                ensureActive()
                val chapter = layoutChapterAndAwait(book, chapters, index) ?: continue
                withContext(Dispatchers.Main) {
                    recordChapterPages(index, chapter.pageSize.coerceAtLeast(1), chapter.isCompleted)
                }
            }
            // The view is refreshed only if the reader still sits on the chapter the job was
            // started for.
            withContext(Dispatchers.Main) {
                if (ReadBookController.durChapterIndex == centerIndex) {
                    rv.upContent()
                }
            }
        }
    }

    private fun publishPageCountModelIfEligible(contentProgress: Double) {
        if (stablePageCountController.maybePublishAt(contentProgress)) {
            _pageCountUpdates.tryEmit(Unit)
        }
    }

    internal fun reapplyHighlightDecorationsForCurrentChapter() {
        val curChapter = ReadBookController.curChapter ?: return
        reapplyHighlightDecorationsOnChapter(curChapter)
    }

    /**
     * Needs a laid-out chapter. Clears all highlight marks and repaints every stored decoration of
     * every group, painting "note" group marks as notes. Decorations without highlight text, with
     * a style that has no tint, or not found in this chapter are skipped. The revision painted
     * with is recorded for this chapter instance.
     */
    internal fun reapplyHighlightDecorationsOnChapter(tc: TextChapter) {
        if (tc.pageSize <= 0) return
        clearAllHighlightDecorationsOnChapter(tc)
        val chapterContent = tc.content
        for ((group, decorations) in pendingHighlightDecorations) {
            val isNote = group == "note"
            for (decoration in decorations) {
                val locator = decoration.locator
                val highlightText = locator.text.highlight ?: continue
                if (highlightText.isEmpty()) continue
                val tint = extractTint(decoration) ?: continue
                // The native keys or the codec give the position first. Only when that fails is
                // the text matched, and then only in a chapter whose spine index equals the one in
                // the stored package path.
                val chapterPos =
                    locateHighlightInChapter(chapterContent, locator, tc.position).takeIf { it >= 0 }
                        ?: storedHighlightPosition(chapterContent, locator, tc.position)
                if (chapterPos < 0) continue
                val length = computePaintLength(chapterContent, chapterPos, highlightText)
                paintHighlightOnChapter(tc, chapterPos, length, tint, isNote, decoration.id)
            }
        }
        appliedHighlightDecorationRevisions[tc] = highlightDecorationRevision
    }

    /** A stored highlight that holds no chapter position (a TXT book's): its text in the chapter its CFI names, or -1. */
    private fun storedHighlightPosition(content: String, locator: Locator, chapterIndex: Int): Int {
        val spineIndex = NativeEpubLocatorResolver.spineIndexFromPackagePath(locator.locations.otherLocations["packagePath"] as? String)
        // The chapter's spine index comes from the selection adapter's lookup, or is the chapter
        // index itself when there is no entry. A different spine index gives -1.
        if (spineIndex == null || spineIndex != (selectionAdapter.spineIndexLookup?.getOrNull(chapterIndex) ?: chapterIndex)) return -1
        // No progression is passed, so failed text matches give -1 rather than a guessed offset.
        return resolveLocatorChapterPosition(content, locator.text.before, locator.text.highlight, locator.text.after, null)
    }

    /**
     * Paints the first pending token in whichever cached chapter holds its locator, clearing the
     * previous token's paint first. Returns false when the list is empty (after clearing the old
     * paint) or no cached chapter holds the locator. It also returns false when the style is not
     * Highlight or the token cannot be placed.
     */
    internal fun reapplyTtsTokenOnCurrentChapter(): Boolean {
        if (pendingTtsToken.isEmpty()) {
            ttsTokenDecoratedChapter?.let { clearTtsTokenHighlights(it) }
            ttsTokenDecoratedChapter = null
            return false
        }
        val decoration = pendingTtsToken.firstOrNull() ?: return false
        val locator = decoration.locator
        val targetChapter = findTtsDecorationChapter(locator)

        val previous = ttsTokenDecoratedChapter
        if (previous != null && previous !== targetChapter) {
            clearTtsTokenHighlights(previous)
            ttsTokenDecoratedChapter = null
        }
        if (targetChapter == null) return false

        clearTtsTokenHighlights(targetChapter)

        val currentHighlight = locator.text.highlight ?: return false
        val style = decoration.style
        if (style !is Decoration.Style.Highlight) return false
        val tintInt = style.tint

        val chapterContent = targetChapter.content
        if (chapterContent.isEmpty()) return false

        val utteranceStart = ttsUtteranceChapterStart
        val utteranceEnd = ttsUtteranceChapterEnd
        var tokenPos = -1
        // Example: the utterance spans 200..260 and the expected position is 205. If the token is
        // not at 205, it is searched from 205. A hit at 230 is kept, while a hit at 300 is
        // rejected and the whole-chapter fallback runs.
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

    /**
     * Places the utterance through locateTtsHighlightInChapter and stores its range for token
     * searches. It also resets the expected token position to the utterance start, so tokens are
     * matched inside the utterance painted last.
     */
    internal fun reapplyTtsUtteranceOnCurrentChapter(): Boolean {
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

        val currentHighlight = locator.text.highlight ?: return false
        val style = decoration.style
        if (style !is Decoration.Style.Highlight) return false
        val tintInt = style.tint

        val chapterContent = targetChapter.content
        val localStart = locateTtsHighlightInChapter(chapterContent, locator)
        if (localStart < 0) return false
        ttsUtteranceChapterStart = localStart
        ttsUtteranceChapterEnd = localStart + currentHighlight.length
        nextTtsTokenPos = localStart

        paintTtsUtteranceOnChapter(targetChapter, localStart, currentHighlight.length, tintInt)
        ttsUtteranceDecoratedChapter = targetChapter
        return true
    }

    /**
     * The controller decides whether the count changes its model, given the current-chapter flag
     * and the whole-book progress. Subscribers get a signal only when it reports a change.
     */
    internal fun recordChapterPages(chapterIndex: Int, realPageSize: Int, pageCountIsExact: Boolean = true) {
        if (stablePageCountController.recordChapterPages(chapterIndex, realPageSize, currentContentProgress(), chapterIndex == ReadBookController.durChapterIndex, pageCountIsExact)) {
            _pageCountUpdates.tryEmit(Unit)
        }
    }

    /**
     * Lays out the chapter at durChapterIndex (clamped into the list) under a new relayout
     * generation on the Default dispatcher. If that yields no chapter, it moves on to the next
     * chapter and records that index in the controller on the main thread. Completion goes to
     * CurrentChapterRelayoutListener, and each completed page updates the view as pages arrive.
     */
    internal fun relayoutCurrentAndAdjacent() {
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val pageView = readView ?: return
        var chapterIndex = chapters.size.let { ReadBookController.durChapterIndex.coerceIn(0, it - 1) }

        cancelCurrentChapterRelayout()
        // Captured after cancelling, so this job owns the current generation.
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

                    withContext(Dispatchers.Main) { ReadBookController.durChapterIndex = chapterIndex }
                    tc = layoutChapter(book, chapters, chapterIndex)
                    result = tc
                    coroutineContext.ensureActive()
                }

                val invalidatedResult = result
                if (invalidatedResult == null) return@launch
                // A newer relayout started in the meantime, so this layout is cancelled and thrown
                // away.
                if (generation != currentChapterRelayoutGeneration.get()) {
                    invalidatedResult.cancelLayout()
                    return@launch
                }

                currentChapterRelayout = invalidatedResult
                // The finished layout becomes the current chapter on the main thread.
                val written = CurrentChapterRelayoutListener(pageView, generation, this@NativeNavigatorFragment, book,
                    Ref.ObjectRef<TextChapter>().also { it.element = invalidatedResult }, Ref.IntRef().also { it.element = chapterIndex }, chapters)

                invalidatedResult.setProgressListener(object : LayoutListener {
                    override fun onLayoutPageCompleted(index: Int, page: TextPage) {
                        // The listener passes -1 as the index when the page count is not exact.
                        val pageCountIsExact = index != -1
                        pageView.upContent(index, resetPageOffset = false, isLayoutUpdate = true, pageCountIsExact = pageCountIsExact)
                        // The chapter count and the message are refreshed only when the completed
                        // page is the one on screen.
                        if (pageView.pageFactory?.curPage?.index == index) {
                            ReadBookController.curChapterData.setChaptersSize(chapters.size)
                            ReadBookController.upMsg(null)
                        }
                        val curChapRel = currentChapterRelayout
                        // Counts are recorded only when they are exact, this is still the newest
                        // relayout, and its chapter is the controller's current chapter.
                        if (pageCountIsExact && generation == currentChapterRelayoutGeneration.get() &&
                            curChapRel != null && curChapRel == ReadBookController.curChapter
                        ) {
                            recordChapterPages(chapterIndex, curChapRel.realPageSize)
                        }
                    }

                    override fun onLayoutCompleted() = written.onLayoutCompleted()

                    override fun onLayoutException(e: Throwable) = written.onLayoutException(e)
                })
            } catch (e: CancellationException) {
                tc?.cancelLayout()
                throw e
            }
        }
    }

    /**
     * Narrows the search to chapters whose spine index equals the one in the locator's package
     * path. It falls back to all chapters when none match or no path is given, then searches them
     * in the background. A previous search is cancelled, so only the latest jump completes.
     */
    private fun resolveAndGoToPersistedHighlight(locator: Locator, animated: Boolean) {
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val spineIndexLookup = selectionAdapter.spineIndexLookup

        val fileSpineIndex = NativeEpubLocatorResolver.spineIndexFromPackagePath(
            locator.locations.otherLocations["packagePath"] as? String
        )

        val candidateChapterIndices = fileSpineIndex?.let { targetSpineIndex ->
            chapters.indices.filter { chapterIndex ->
                spineIndexLookup?.getOrNull(chapterIndex) == targetSpineIndex
            }
        }.orEmpty()
            .ifEmpty { chapters.indices.toList() }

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

    /**
     * Tries in order: the native or generic chapter index keys, a TXT chapter fragment in the
     * href, an href matching exactly one chapter, then the 1-based position. Each candidate must
     * be below chapterCount.
     */
    private fun resolveChapterIndexFromLocator(locator: Locator): Int? {
        fun nativePositionChapterIndex(locator: Locator): Int? {
            return locator.locations.position
                ?.toInt()
                ?.minus(1)
                ?.takeIf { it in 0 until ReadBookController.chapterCount }
        }

        val chapterCount = ReadBookController.chapterCount
        ((locator.locations.otherLocations["nativeChapterIndex"] as? Number)?.toInt()
            ?: (locator.locations.otherLocations["chapterIndex"] as? Number)?.toInt())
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
     * Maps a column index to a chapter offset by lining up the text columns with the end of the
     * line text, walking backwards. Text columns left over before the text starts are markers and
     * map to Int.MIN_VALUE. Example: text "abc" with two extra leading columns before a, b, c
     * reaches 0 at "a", so markerCount is 2 and column 3 maps to chapterPosition + 1.
     */
    private fun resolveTextColumnChapterPosition(line: TextLine, columnIndex: Int): Int {
        val textColumns = line.columns.mapNotNull { column -> column as? TextColumn }

        var textStart = line.text.length
        var markerCount = 0
        for (i in textColumns.indices.reversed()) {
            val charData = textColumns[i].charData
            textStart -= charData.length
            if (textStart < 0 || !line.text.regionMatches(textStart, charData, 0, charData.length)) {
                // When the columns do not match the text, the plain chapterPosition + columnIndex
                // is used.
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

    /**
     * Scans the next chapter, then the previous one. The first whose text holds the query is
     * jumped to, with the hit stored as pending at occurrence 0 and no char offset. When neither
     * holds it, nothing changes.
     */
    private fun tryRecoverByScanningAdjacent(query: String, textBefore: String) {
        // Prefer matching together with the preceding context, then the bare query.
        val contextProbe = if (textBefore.isNotEmpty()) textBefore + query else query
        val controller = ReadBookController
        for ((chapterIndex, chapter) in listOfNotNull(
            controller.nextChapter?.let { it.position to it },
            controller.prevChapter?.let { it.position to it },
        )) {
            val content = chapter.content
            val contextPos = content.indexOf(contextProbe).takeIf { it >= 0 }
                ?: content.indexOf(query)
            if (contextPos >= 0) {
                pendingSearchHighlight = PendingSearchHighlight(chapterIndex, query, textBefore, 0)
                controller.jumpToChapter(chapterIndex, 0)
                return
            }
        }
    }

    /**
     * Returns false, leaving the caller to move without animation, when there is no view, no page
     * delegate or no page in that direction.
     */
    private fun turnPageWithCurrentAnimation(forward: Boolean): Boolean {
        val readView = readView ?: return false
        val pageDelegate = readView.pageDelegate ?: return false
        val pageFactory = readView.pageFactory
        val movablePage = if (forward) pageFactory.hasNextPage() else pageFactory.hasPrevPage()
        if (!movablePage) return false
        val speed = readView.defaultAnimationSpeed
        if (forward) pageDelegate.turnForward(speed) else pageDelegate.turnBackward(speed)
        return true
    }
    /**
     * Only neighbouring chapters (-1, 0 or +1) that have pages qualify, and only when animated.
     * Inside the current chapter, a target 0 to 2 pages ahead is turned by the animated delegate
     * at the target offset. Anything else, pages behind included, goes to the page-level turn.
     * Example: on page 3 with the target on page 4, relativeDirection is 1.
     */
    private fun turnToAdjacentLocatorWithCurrentAnimation(
        targetChapterIndex: Int,
        targetChapterPos: Int,
        animated: Boolean
    ): Boolean {
        if (!animated) return false
        val currentChapterIndex = ReadBookController.durChapterIndex
        val currentPageIndex = ReadBookController.durPageIndex
        val targetChapter = when (targetChapterIndex - currentChapterIndex) {
            -1 -> ReadBookController.prevChapter
            0 -> ReadBookController.curChapter
            1 -> ReadBookController.nextChapter
            else -> null
        } ?: return false
        if (currentPageIndex < 0 || targetChapter.pageSize <= 0) return false

        val targetPageIndex = targetChapter.getPageIndexByCharIndex(targetChapterPos)
        val readView = readView
        val pageDelegate = readView?.pageDelegate as? AnimatedPageDelegate
        if (targetChapterIndex == currentChapterIndex) {
            val relativeDirection = targetPageIndex - currentPageIndex
            if (
                relativeDirection in 0..2 &&
                readView != null &&
                pageDelegate?.animateTurn(
                    relativeDirection = relativeDirection,
                    chapterPos = targetChapterPos,
                    speed = readView.defaultAnimationSpeed
                ) == true
            ) {
                return true
            }
        }
        return turnToAdjacentPageWithCurrentAnimation(
            targetChapterIndex = targetChapterIndex,
            targetPageIndex = targetPageIndex,
            animated = animated
        )
    }

    /**
     * resolveAdjacentPageTurn picks the direction from both chapters' page positions and sizes.
     * The target page index must not be negative.
     */
    private fun turnToAdjacentPageWithCurrentAnimation(
        targetChapterIndex: Int,
        targetPageIndex: Int,
        animated: Boolean
    ): Boolean {
        if (!animated) return false

        val currentChapterIndex = ReadBookController.durChapterIndex
        val currentPageIndex = ReadBookController.durPageIndex
        val targetChapter = when (targetChapterIndex - currentChapterIndex) {
            -1 -> ReadBookController.prevChapter
            0 -> ReadBookController.curChapter
            1 -> ReadBookController.nextChapter
            else -> null
        } ?: return false

        if (currentPageIndex < 0 || targetPageIndex < 0 || targetChapter.pageSize <= 0) {
            return false
        }
        val currentChapter = ReadBookController.curChapter ?: return false
        val currentPageSize = currentChapter.pageSize
        val targetPageSize = targetChapter.pageSize
        val pageDelegate = readView?.pageDelegate
        val isAnimating = pageDelegate?.isRunning == true
        val turn = resolveAdjacentPageTurn(
            animated = animated,
            currentChapterIndex = currentChapterIndex,
            currentPageIndex = currentPageIndex,
            currentChapterPageSize = currentPageSize,
            targetChapterIndex = targetChapterIndex,
            targetPageIndex = targetPageIndex,
            targetChapterPageSize = targetPageSize,
            isAnimating = isAnimating
        )
        // 动画进行中时视为已处理
        if (isAnimating) return true
        return when (turn) {
            AdjacentPageTurn.FORWARD -> turnPageWithCurrentAnimation(forward = true)
            AdjacentPageTurn.BACKWARD -> turnPageWithCurrentAnimation(forward = false)
            AdjacentPageTurn.NONE -> false
        }
    }

    /**
     * Only an href matching exactly one chapter gives an index; no match or several give null.
     */
    private fun uniqueChapterIndexFromHref(locator: Locator): Int? {
        val chapters = allChapters ?: return null
        val hrefPath = locator.href.toString().substringBefore("#")
        return matchingChapterIndicesByHref(hrefPath, chapters.map { it.url })
            .singleOrNull()
    }

    /**
     * 接收增强版选择数据，并公开选择生命周期。
     */

    private fun NativeSelectionAdapter.wireListener() {
        this.listener = object : NativeSelectionAdapter.SelectionListener {
            override fun onSelection(data: NativeSelectionAdapter.EnhancedSelectionData) {
                this@NativeNavigatorFragment.listener?.onSelection(data)
            }

            override fun onSelectionCancelled() {
                this@NativeNavigatorFragment.listener?.onSelectionCancelled()
            }

            override fun onSelectionMenuTransientDismiss() {
                this@NativeNavigatorFragment.listener?.onSelectionMenuTransientDismiss()
            }
        }
    }

    /**
     * 注册输入监听器。
     */
    override fun addInputListener(listener: InputListener) {
        inputListeners.add(listener)
    }

    /**
     * 应用装饰物（高亮、笔记、朗读、搜索结果）。
     */
    override suspend fun applyDecorations(decorations: List<Decoration>, group: String) {
        // Unknown groups are ignored. The strings equal the group constants in the companion.
        when (group) {
            "underlines" -> applyHighlightDecorations(decorations, group)
            "note" -> applyHighlightDecorations(decorations, group)
            "tts_utterance" -> applyTtsUtteranceDecorations(decorations)
            "tts_token" -> applyTtsTokenDecorations(decorations)
            "search_content" -> applySearchDecorations(decorations)
        }
    }

    /**
     * 应用阅读背景配色。
     */
    fun applyReadingBackground(
        textColor: Int,
        linkColor: Int,
        bgColor: Int,
        background: Drawable?,
        headerFooterTextColor: Int,
        backgroundTintAlpha: Float,
        backgroundBlurRadius: Float,
        refreshContent: Boolean
    ) {
        // The change checks run before the palette is written. The background is compared by
        // identity, so a new drawable object with the same colour still counts as changed. The
        // blur is clamped the same way it is stored, so the comparison matches the stored value.
        val textChanged = ColorPalette.textColor != textColor
        val linkChanged = ColorPalette.linkColor != linkColor
        val contentChanged = textChanged || linkChanged
        val headerFooterChanged = HeaderFooterSettings.textColor != headerFooterTextColor
        val backgroundChanged = ColorPalette.background !== background
        val backgroundRenderChanged = backgroundChanged ||
            ColorPalette.backgroundBlurRadius != backgroundBlurRadius.coerceAtLeast(0f)

        ColorPalette.textColor = textColor
        ColorPalette.linkColor = linkColor
        ColorPalette.backgroundColor = bgColor
        ColorPalette.background = background
        HeaderFooterSettings.textColor = headerFooterTextColor
        // Stored as a whole percent. Example: 0.355 gives 35, and 1.4 is clamped to 100.
        ColorPalette.backgroundTintAlphaPercent =
            (backgroundTintAlpha.coerceIn(0f, 1f) * 100).toInt()
        ColorPalette.backgroundBlurRadius = backgroundBlurRadius.coerceAtLeast(0f)

        // The palette is written even without a view, so a later view reads the new values.
        val readView = readView ?: return
        readView.apply {
            if (backgroundRenderChanged) {
                refreshBackground()
            } else {
                invalidateViews()
            }
            // A changed text or header/footer colour reloads the content or only repaints it, as
            // refreshContent asks.
            if (textChanged || headerFooterChanged) {
                if (refreshContent) reloadContent() else repaintContent()
            }
            if (contentChanged) {
                moveToPage(0, false)
                updatePageContent()
                updateCurrentPage()
            }
            if (refreshContent && contentChanged) {
                ReadBookController.callback?.onPageChanged()
            }
        }
    }

    /** 开始维持跨章分页总数稳定的交互区间。 */
    fun beginPageDisplayInteraction() {
        stablePageCountController.beginInteraction()
    }

    /** 比较两个定位点的 href 与 progression 是否相同。 */
    override suspend fun compareLocatorsWhenSamePage(locator: Locator, other: Locator): Boolean =
        locator.href == other.href &&
            locator.locations.progression == other.locations.progression

    /**
     * 取消分页显示交互；需要时发出总页数更新信号。
     */
    fun cancelPageDisplayInteraction() {
        if (stablePageCountController.cancelInteraction()) {
            _pageCountUpdates.tryEmit(Unit)
        }
    }

    fun chapterPageCount(chapterIndex: Int): Int =
        stablePageCountController.chapterPageCount(chapterIndex)

    fun chapterTitleAt(index: Int): String =
        allChapters?.getOrNull(index)?.title?.displayChapterTitle().orEmpty()

    /**
     * 根据章节内位置构造所在句子的上下文与定位点。
     */
    @Suppress("ReturnCount")

    fun createSentenceContextAt(
        chapterIndex: Int,
        chapterPosition: Int,
        selectionLength: Int,
        language: Language?
    ): NativeSentenceContext? {
        // Refuses when the selection was made in a chapter other than the current one, since only
        // the current chapter's text is at hand.
        if (chapterIndex != ReadBookController.durChapterIndex) {
            Log.w(
                "NativeTTS",
                "createSentenceContextAt: chapter changed, " +
                    "selection=$chapterIndex current=${ReadBookController.durChapterIndex}"
            )
            return null
        }
        val chapter = ReadBookController.curChapter ?: return null
        val content = chapter.content
        if (content.isEmpty()) return null

        val safePos = chapterPosition.coerceIn(0, content.lastIndex)
        val sentence = SentenceTokenizer(TextUnit.Sentence, language)
            .tokenize(content)
            .firstOrNull { safePos in it.first..it.last }
            ?: return null
        // Returns null when the sentence and the selection give no usable context.
        val textContext = resolveSentenceTextContext(
            content = content,
            sentenceRange = sentence,
            chapterPosition = safePos,
            selectionLength = selectionLength
        ) ?: return null
        // As in createSentenceLocator, the codec's locator is preferred and the current locator is
        // the fallback. Up to 50 chars of context are taken on each side of the sentence.
        val baseLocator = locatorCodec?.encode(chapterIndex, textContext.sentenceStartInChapter)
            ?: _currentLocator.value

        val progression = textContext.sentenceStartInChapter.toDouble() / content.length
        val before = content.substring(
            (textContext.sentenceStartInChapter - 50).coerceAtLeast(0),
            textContext.sentenceStartInChapter
        )
        val after = content.substring(
            textContext.sentenceEndExclusiveInChapter,
            (textContext.sentenceEndExclusiveInChapter + 50).coerceAtMost(content.length)
        )

        val locator = baseLocator.copy(
            locations = baseLocator.locations.copy(progression = progression, position = chapterIndex + 1),
            text = Locator.Text(before = before, highlight = textContext.sentence, after = after)
        )
        return NativeSentenceContext(
            sentence = textContext.sentence,
            sentenceStartInChapter = textContext.sentenceStartInChapter,
            sentenceEndExclusiveInChapter = textContext.sentenceEndExclusiveInChapter,
            selectedTextStartInSentence = textContext.selectedTextStartInSentence,
            locator = locator
        )
    }

    /**
     * Uses a one-char selection at the position and keeps only the sentence locator.
     */
    fun createSentenceLocatorAt(
        chapterIndex: Int,
        chapterPosition: Int,
        language: Language?
    ): Locator? = createSentenceContextAt(
        chapterIndex = chapterIndex,
        chapterPosition = chapterPosition,
        selectionLength = 1,
        language = language
    )?.locator

    /**
     * Returns a 1-based page number and the page total. For another chapter only the recorded
     * total is known, so the page is 1. Example: the current chapter on page index 4 of a 12-page
     * layout gives (5, 12).
     */
    @Suppress("ReturnCount")
    fun currentChapterPageMetrics(chapterIndex: Int): Pair<Int, Int> {
        if (chapterIndex != ReadBookController.durChapterIndex) {
            val totalPages = chapterPageCount(chapterIndex).coerceAtLeast(1)
            return 1 to totalPages
        }
        val chapter = ReadBookController.curChapter

        val totalPages =
            if (chapter?.isCompleted == true) {
                chapter.pageSize.coerceAtLeast(1)
            } else {
                chapterPageCount(chapterIndex).coerceAtLeast(
                    chapter?.pageSize ?: 1
                )
            }
        val pageIndex =
            ReadBookController.durPageIndex.coerceIn(0, totalPages - 1)
        return pageIndex + 1 to totalPages
    }

    /**
     * External links go straight to the listener. The force mode may rewrite footnote link kinds
     * before the anchor table resolves the href. An internal link that cannot be resolved falls
     * back to goToHref without animation, and other unresolved links do nothing.
     */
    fun dispatchLinkClick(
        anchorTable: AnchorTable?,
        linkType: LinkType,
        rawHref: String,
        fromChapter: Int,
        anchorRect: Rect
    ) {
        if (linkType == LinkType.External) {
            listener?.onExternalLink(rawHref)
            return
        }

        val adjustedType = when (footnoteForceMode) {
            FootnoteForceMode.AUTO -> linkType
            FootnoteForceMode.ALWAYS_POPUP -> when (linkType) {
                LinkType.FootnoteJump, LinkType.FootnotePopup -> LinkType.FootnotePopup
                else -> linkType
            }
            FootnoteForceMode.ALWAYS_JUMP -> when (linkType) {
                LinkType.FootnoteJump, LinkType.FootnotePopup -> LinkType.FootnoteJump
                else -> linkType
            }
        }

        val target = anchorTable?.resolve(fromChapter, rawHref, adjustedType)
        if (
            shouldFallbackUnresolvedInternalLink(
                linkType = adjustedType,
                targetResolved = target != null
            )
        ) {
            goToHref(rawHref, animated = false)
            return
        }
        if (target == null) return

        when (target) {
            is AnchorTable.Resolution.Footnote -> {
                val footnote = FootnoteContent(
                    title = target.content.title,
                    sourceXhtmlHref = target.content.href,
                    html = target.content.text
                )
                listener?.onFootnoteActivated(footnote, anchorRect)
            }
            is AnchorTable.Resolution.ChapterJump -> {
                // The jump is reported before moving, so fromLocator is the position left behind.
                val fromLocator = _currentLocator.value
                val toLocator =
                    locatorFromChapterPos(
                        target.chapterIndex,
                        target.chapterPos
                    )
                listener?.onFootnoteJumped(fromLocator, toLocator)
                openResolvedPosition(
                    target.chapterIndex,
                    target.chapterPos
                )
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
            }
            is AnchorTable.Resolution.ResolvedLocation -> {
                openResolvedPosition(
                    target.chapterIndex,
                    target.chapterPos
                )
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
            }
            is AnchorTable.Resolution.External ->
                listener?.onExternalLink(target.href)
        }
    }

    /**
     * 返回阅读器实际应为该定位点显示的 0-based 页下标。
     *
     * 当前章节使用 durPageIndex，而不是根据 progression 重新估算；
     * 其他章节根据 progression 与分页总数缓存估算。
     */
    fun displayedGlobalPageIndex(locator: Locator): Int {
        // Positions are 1-based, and a missing position means chapter 0.
        val chapterIndex = (locator.locations.position?.minus(1) ?: 0).coerceAtLeast(0)
        val isDisplayedCurrentChapter = chapterIndex == ReadBookController.durChapterIndex
        val currentChapter = ReadBookController.curChapter
            ?.takeIf { isDisplayedCurrentChapter }
        val isPaginationComplete = currentChapter?.isCompleted == true
        val totalPages = if (isPaginationComplete) {
            currentChapter.pageSize
                .coerceAtLeast(1)
        } else {
            chapterPageCount(chapterIndex)
                .coerceAtLeast(1)
        }

        val pageIndex = if (isDisplayedCurrentChapter) {
            ReadBookController.durPageIndex.coerceIn(0, totalPages - 1)
        } else {
            // Example: progression 0.5 in a 12-page chapter gives page 6, and progression 1.0 is
            // clamped to page 11.
            val progression = locator.locations.progression?.coerceIn(0.0, 1.0) ?: 0.0
            (progression * totalPages).toInt().coerceIn(0, totalPages - 1)
        }

        return stablePageCountController.displayPageIndex(
            chapterIndex = chapterIndex,
            localPageIndex = pageIndex,
            chapterPageCount = totalPages,
            isPaginationComplete = isPaginationComplete
        )
    }

    /**
     * Converts an element-only step to a mixed step by walking the body's children, then returns
     * the start of the first paragraph whose first DOM step equals it, or -1. Example: step 4
     * means block 1. With children [text, p, text, div] the div gives (1 + 2 + 1) × 2 = 8, as
     * findElementByMixedStep does. Steps of 0 or less give -1.
     */
    fun findParagraphStartByElementStep(
        chapterIndex: Int,
        elementOnlyStep: Int
    ): Int {
        if (elementOnlyStep <= 0) return -1
        val book = currentBook ?: return -1
        val chapters = allChapters ?: return -1
        val chapter = chapters.getOrNull(chapterIndex) ?: return -1
        val body = ChapterDocumentLoader
            .loadDocument(book, chapter) ?: return -1
        val buildResult = ChapterDocumentLoader
            .loadBuildResult(book, chapter) ?: return -1
        val manifest = buildResult.paragraphSourceTable ?: return -1

        val sourceChapterIndex =
            manifest.allChapterIndices().firstOrNull() ?: chapterIndex
        val entries = manifest.entriesForChapter(sourceChapterIndex)
            ?: return -1

        // 按 jsoup 子节点计算步骤：元素步骤 = 2 * (元素序号 + 1 + 之前的文本节点数)
        val targetBlockIdx = (elementOnlyStep / 2) - 1
        var blockIdx = 0
        var textOffset = 0
        var domStep = -1

        for (child in body.childNodes()) {
            when (child) {
                is TextNode -> {
                    textOffset++
                }
                is org.jsoup.nodes.Element -> {
                    if (blockIdx == targetBlockIdx) {
                        val olstep = blockIdx + textOffset + 1
                        domStep = olstep * 2
                        break
                    }
                    blockIdx++
                }
                else -> {}
            }
        }

        if (domStep < 0) return -1

        return entries.firstOrNull { entry ->
            entry.domStepSequence.firstOrNull() == domStep
        }?.paragraphStartPosInChapter ?: -1
    }
    /**
     * Encodes the first char of the page on screen with the codec. Without a codec, a chapter or
     * pages, or when encoding fails, the current locator is returned.
     */
    override suspend fun firstVisibleElementLocator(): Locator {
        val chapter = ReadBook.curChapter
        if (chapter == null) {
            Log.d("NativeTTS", "firstVisibleElementLocator: curTextChapter=null, returning _currentLocator")
            return _currentLocator.value
        }
        if (chapter.pageSize <= 0) {
            Log.d("NativeTTS", "firstVisibleElementLocator: pageSize<=0, returning _currentLocator")
            return _currentLocator.value
        }
        val pageIdx = ReadBook.durPageIndex.coerceIn(0, chapter.pages.lastIndex)
        val chapterPos = chapter.pages[pageIdx].chapterPosition
        Log.d(
            "NativeTTS",
            "firstVisibleElementLocator: pageIdx=$pageIdx chapterPos=$chapterPos chapterIndex=${ReadBook.durChapterIndex}"
        )
        val codec = locatorCodec
        if (codec != null) {
            val locator = codec.encode(
                ReadBook.durChapterIndex,
                chapterPos
            )
            Log.d("NativeTTS", "firstVisibleElementLocator: codec.encode result=${locator?.toJSON()}")
            if (locator != null) {
                return locator
            }
        } else {
            Log.d("NativeTTS", "firstVisibleElementLocator: codec=null")
        }
        Log.d("NativeTTS", "firstVisibleElementLocator: returning _currentLocator=${_currentLocator.value.toJSON()}")
        return _currentLocator.value
    }

    override suspend fun firstVisibleFullySentenceLocator(): Locator {
        // 滚动模式下优先使用朗读位置所在的章节和行
        val readingChapterPos = if (isScrollMode()) {
            // The read-aloud position is used only in scroll mode, and only when its chapter is
            // one of the cached ones, addressed relative to the current chapter.
            readView?.readAloudPos?.takeIf { ReadBook.getChapterAt(it.first - ReadBook.durChapterIndex) != null }
        } else null
        val ttsChapterIndex = readingChapterPos?.first ?: ReadBook.durChapterIndex
        val chapter = ReadBook.getChapterAt(ttsChapterIndex - ReadBook.durChapterIndex)
        if (chapter == null) {
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: curTextChapter=null, returning _currentLocator")
            return _currentLocator.value
        }
        if (chapter.pageSize <= 0) {
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: pageSize<=0, returning _currentLocator")
            return _currentLocator.value
        }
        // Sentences are only looked for in a fully laid-out chapter.
        if (!chapter.isCompleted) {
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: layout incomplete, returning _currentLocator")
            return _currentLocator.value
        }
        val pageIdx = if (readingChapterPos != null) {
            chapter.getPageIndexByCharIndex(readingChapterPos.second.chapterPosition)
                .coerceIn(0, chapter.pages.lastIndex)
        } else {
            ReadBook.durPageIndex.coerceIn(0, chapter.pages.lastIndex)
        }
        val page = chapter.pages[pageIdx]
        // The read-aloud line, else the page's first non-title line, else the page start.
        val line = readingChapterPos?.second ?: page.lines.firstOrNull { !it.isTitle }
        val chapterPos = line?.chapterPosition ?: page.chapterPosition
        val chapterContent = chapter.content
        val chapterContentLength = chapterContent.length
        val sentenceLocator = createSentenceLocator(
            textChapter = chapter,
            chapterIndex = ttsChapterIndex,
            chapterPosition = chapterPos,
            language = publication.metadata.language
        )
        if (sentenceLocator != null) {
            Log.d(
                "NativeTTS",
                "firstVisibleFullySentenceLocator: sentence=${sentenceLocator.text.highlight?.take(30)}"
            )
            return sentenceLocator
        }
        // When no sentence is found, the highlight is the line's text (or 100 chars when there is
        // no line), with up to 50 chars before it.
        val before = if (chapterPos > 0) {
            chapterContent.substring((chapterPos - 50).coerceAtLeast(0), chapterPos)
        } else {
            ""
        }
        val highlight = chapterContent.substring(
            chapterPos,
            (chapterPos + (line?.charSize ?: 100)).coerceAtMost(chapterContentLength)
        )
        val progression =
            if (chapterContentLength > 0) (chapterPos.toDouble() / chapterContentLength).coerceIn(0.0, 1.0) else 0.0
        Log.d(
            "NativeTTS",
            "firstVisibleFullySentenceLocator: scroll=${isScrollMode()} chapterIndex=$ttsChapterIndex pageIdx=$pageIdx" +
                " chapterPos=$chapterPos contentLen=$chapterContentLength progression=$progression" +
                " before=${before.takeLast(20)} highlight=${highlight.take(30)}"
        )
        val codec = locatorCodec
        if (codec != null) {
            val locator = codec.encode(
                ttsChapterIndex,
                chapterPos
            )
            if (locator != null) {
                val enriched = locator.copy(
                    locations = locator.locations.copy(progression = progression),
                    text = Locator.Text(before = before, highlight = highlight)
                )
                Log.d("NativeTTS", "firstVisibleFullySentenceLocator: codec result=${enriched.toJSON()}")
                return enriched
            }
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: codec.encode returned null")
        } else {
            Log.d("NativeTTS", "firstVisibleFullySentenceLocator: codec=null")
        }
        val fallback = _currentLocator.value.copy(
            locations = _currentLocator.value.locations.copy(progression = progression),
            text = Locator.Text(before = before, highlight = highlight)
        )
        Log.d("NativeTTS", "firstVisibleFullySentenceLocator: fallback result=${fallback.toJSON()}")
        return fallback
    }

    /**
     * Falls back to the fragment's root view when the ReadView is gone.
     */
    override val publicationView: View
        get() = readView ?: requireView()

    /**
     * Tries each kind of target in order: a catalog href, a codec-decodable locator, native
     * chapter/offset keys, and a persisted highlight. Next come plain chapter and char offset
     * keys, a CFI highlight when there is no codec, and an href resolving to a chapter. The last
     * resort is a bare progression in the current chapter. Most branches try an animated turn
     * first, otherwise open the chapter or move the page, then emit the locator.
     */
    override fun go(locator: Locator, animated: Boolean): Boolean {
        // 记录 Locator 的部分字段和当前阅读位置
        Log.d(
            "TTS_AUTO_TURN",
            "Navigator.go ENTER href=${locator.href} text=${locator.text.highlight?.take(20)}" +
                " progression=${locator.locations.progression} position=${locator.locations.position}" +
                " ReadBook.durChapterIndex=${ReadBook.durChapterIndex} durPageIndex=${ReadBook.durPageIndex}"
        )
        // 目录跳转：优先交给 goToHref
        val catalogUrl = catalogHref(locator.href.toString(), locator.locations.fragments, locator.text.highlight)
        if (catalogUrl != null) {
            return goToHref(catalogUrl, animated)
        }
        // 能被 codec 解码的 Locator：直接跳到对应章节位置
        val codec = locatorCodec
        if (codec != null) {
            val decoded = codec.decode(locator)
            if (decoded != null) {
                val targetChapter = decoded.first
                val targetPos = decoded.second
                Log.d(
                    "TTS_AUTO_TURN",
                    "Navigator.go CODEC chapterIndex=$targetChapter chapterPos=$targetPos (cur=${ReadBook.durChapterIndex})"
                )
                if (turnToAdjacentLocatorWithCurrentAnimation(
                        targetChapterIndex = targetChapter,
                        targetChapterPos = targetPos,
                        animated = animated
                    )
                ) {
                    return true
                }
                if (targetChapter != ReadBook.durChapterIndex) {
                    Log.d("TTS_AUTO_TURN", "Navigator.go \u2192 openChapter($targetChapter, $targetPos)")
                    ReadBook.openChapter(targetChapter, targetPos)
                } else {
                    val chapter = ReadBook.curChapter
                    val pageIndex = chapter?.getPageIndexByCharIndex(targetPos) ?: 0
                    Log.d("TTS_AUTO_TURN", "Navigator.go \u2192 skipToPage($pageIndex) chapterPos=$targetPos")
                    ReadBook.moveToPage(pageIndex)
                }
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }
        nativePageLocatorTarget(locator.locations.otherLocations, ReadBook.chapterCount)?.let { target ->
            if (turnToAdjacentLocatorWithCurrentAnimation(
                    targetChapterIndex = target.first,
                    targetChapterPos = target.second,
                    animated = animated
                )
            ) {
                return true
            }
            if (target.first != ReadBook.durChapterIndex) {
                ReadBook.openChapter(target.first, target.second)
            } else {
                val chapter = ReadBook.curChapter
                ReadBook.moveToPage(chapter?.getPageIndexByCharIndex(target.second) ?: 0)
            }
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
            return true
        }
        // 持久化的高亮 Locator
        if (isPersistedHighlightLocator(locator)) {
            resolveAndGoToPersistedHighlight(locator, animated)
            return true
        }
        // char offset 跳转：Locator 用 chapterIndex + charOffsetInChapter 传递章节+偏移
        // 条件：text.highlight 为空 且 无 epubcfi fragment
        val goChapterIndex = locator.locations.otherLocations["chapterIndex"] as? Number
        val goCharOffset = locator.locations.otherLocations["charOffsetInChapter"] as? Number
        val hasEpubCfi = locator.locations.fragments.any { it.startsWith("epubcfi(") }
        if (locator.text.highlight.isNullOrEmpty() && !hasEpubCfi && goChapterIndex != null && goCharOffset != null) {
            val targetChapter = goChapterIndex.toInt()
            val targetOffset = goCharOffset.toInt()
            if (targetChapter in 0 until ReadBook.chapterCount) {
                if (targetChapter != ReadBook.durChapterIndex) {
                    // Stored before the chapter is opened, so the offset is waiting when that
                    // chapter has loaded.
                    pendingCharOffsetJump = targetOffset
                    ReadBook.openChapter(targetChapter, targetOffset)
                } else {
                    val chapter = ReadBook.curChapter
                    ReadBook.moveToPage(chapter?.getPageIndexByCharIndex(targetOffset) ?: 0)
                }
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }
        // 去掉 fragment 的 href
        val targetHref = locator.href.toString().substringBefore("#")
        // CFI 高亮跳转：locatorCodec 为空时，先在章节内搜索高亮再导航
        if (codec == null && hasEpubCfi && !locator.text.highlight.isNullOrEmpty()) {
            val cfiHighlightChapterIndex = resolveChapterIndexFromLocator(locator)
            if (cfiHighlightChapterIndex != null) {
                if (cfiHighlightChapterIndex != ReadBook.durChapterIndex) {
                    // The locator waits until the opened chapter is laid out, where its highlight
                    // can be searched.
                    pendingHighlightJumpLocator = locator
                    ReadBook.openChapter(cfiHighlightChapterIndex, 0)
                } else {
                    val chapter = ReadBook.curChapter
                    if (chapter != null && chapter.pageSize > 0) {
                        val highlightPos = locateHighlightInChapter(
                            content = chapter.content,
                            locator = locator,
                            expectedChapterIndex = chapter.position
                        )
                        if (highlightPos >= 0) {
                            val pageIndex = chapter.getPageIndexByCharIndex(highlightPos)
                            ReadBook.moveToPage(pageIndex)
                        }
                    }
                }
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }
        val isPureProgressionLocator = targetHref.isBlank() || targetHref == "placeholder"
        if (!isPureProgressionLocator) {
            val targetIndex = resolveChapterIndexFromLocator(locator)
            if (targetIndex != null) {
                if (!locator.text.highlight.isNullOrEmpty()) {
                    if (targetIndex != ReadBook.durChapterIndex) {
                        val diff = targetIndex - ReadBook.durChapterIndex
                        // A highlight in a neighbouring chapter is first searched in that cached
                        // chapter, so an animated turn can reach it. An empty text gives -1, and
                        // the chapter is then opened at offset 0 with the locator pending.
                        val cacheTextChapter = when (diff) {
                            -1 -> ReadBook.prevChapter
                            1 -> ReadBook.nextChapter
                            else -> null
                        }
                        val cacheContent = cacheTextChapter?.content ?: ""
                        val cachePos = cacheTextChapter?.position
                        val cachedHighlightPos = locateHighlightInChapter(
                            content = cacheContent,
                            locator = locator,
                            expectedChapterIndex = cachePos
                        )
                        if (cachedHighlightPos >= 0 && turnToAdjacentLocatorWithCurrentAnimation(
                                targetChapterIndex = targetIndex,
                                targetChapterPos = cachedHighlightPos,
                                animated = animated
                            )
                        ) {
                            return true
                        }
                        pendingHighlightJumpLocator = locator
                        ReadBook.openChapter(targetIndex, cachedHighlightPos.coerceAtLeast(0))
                    } else {
                        val chapter = ReadBook.curChapter
                        if (chapter != null && chapter.pageSize > 0) {
                            val highlightPos = locateHighlightInChapter(
                                content = chapter.content,
                                locator = locator,
                                expectedChapterIndex = chapter.position
                            )
                            if (highlightPos >= 0) {
                                val pageIndex = chapter.getPageIndexByCharIndex(highlightPos)
                                if (turnToAdjacentLocatorWithCurrentAnimation(
                                        targetChapterIndex = targetIndex,
                                        targetChapterPos = highlightPos,
                                        animated = animated
                                    )
                                ) {
                                    return true
                                }
                                ReadBook.moveToPage(pageIndex)
                            } else {
                                Log.w(
                                    "TTS_AUTO_TURN",
                                    "Navigator.go highlight exact position unavailable in chapter=$targetIndex"
                                )
                                // go reports failure here, leaving the page as it is, because the
                                // highlight text is not in the current chapter.
                                return false
                            }
                        }
                    }
                    emitCurrentLocator()
                    paginationListener?.onPageChanged(_currentLocator.value)
                    return true
                }
                val progression = locator.locations.progression ?: 0.0
                goToChapterProgression(targetIndex, progression)
                return true
            }
        }
        val chapter = ReadBook.curChapter ?: return false
        val progression = locator.locations.progression ?: 0.0
        // Example: progression 0.6 in a 10-page chapter gives page 6, and progression 1.0 is
        // clamped to page 9.
        val pageIndex = (progression * chapter.pageSize.coerceAtLeast(1)).toInt().coerceIn(0, chapter.pageSize.coerceAtLeast(1) - 1)
        if (turnToAdjacentPageWithCurrentAnimation(
                targetChapterIndex = ReadBook.durChapterIndex,
                targetPageIndex = pageIndex,
                animated = animated
            )
        ) {
            return true
        }
        ReadBook.moveToPage(pageIndex)
        emitCurrentLocator()
        paginationListener?.onPageChanged(_currentLocator.value)
        return true
    }

    /**
     * An animated turn is tried first. The locator is emitted only when the controller actually
     * moved.
     */
    override fun goBackward(animated: Boolean): Boolean {
        if (animated && turnPageWithCurrentAnimation(forward = false)) {
            return true
        }
        val moved = ReadBook.movePrevPage()
        if (moved) {
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
        }
        return moved
    }

    override fun goForward(animated: Boolean): Boolean {
        if (animated && turnPageWithCurrentAnimation(true)) return true
        val moved = ReadBookController.moveToNextPage()
        if (moved) {
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
        }
        return moved
    }

    fun goLeft(animated: Boolean): Boolean {
        return goBackward(animated)
    }

    fun goRight(animated: Boolean): Boolean {
        return goForward(animated)
    }

    /**
     * Takes the first chapter with the same trimmed title.
     */
    fun goToChapterByTitle(title: String): Boolean {
        val normalizedTitle = title.trim()
        if (normalizedTitle.isEmpty()) return false
        val chapters = allChapters ?: return false
        var targetIdx = chapters.indexOfFirst { it.title.trim() == normalizedTitle }
        if (targetIdx < 0) return false
        val target = chapters[targetIdx]
        // A zero-length entry (start == end) is skipped in favour of the entry after it.
        if (target.start != null && target.end != null && target.start == target.end) {
            val subIdx = targetIdx + 1
            if (subIdx < chapters.size) targetIdx = subIdx
        }
        return goToChapterProgression(targetIdx, 0.0)
    }

    /**
     * Opens a seek in the page-count controller before moving. A laid-out current chapter moves at
     * once, settles and ends the interaction, signalling when the controller asks. Otherwise the
     * offset waits for the opened chapter, and the seek stays open. Example: offset 7 in a 5-page
     * chapter is clamped to page 4.
     */
    fun goToChapterPageOffset(chapterIndex: Int, pageOffset: Int, targetDisplayPageIndex: Int): Boolean {
        val c = ReadBookController
        val count = c.chapterCount
        if (chapterIndex !in 0 until count) return false
        val offset = pageOffset.coerceAtLeast(0)
        stablePageCountController.beginSeek(targetDisplayPageIndex)

        if (chapterIndex == c.durChapterIndex) {
            val cur = c.curChapter
            if (cur != null && cur.pageSize > 0) {
                val idx = offset.coerceIn(0, cur.pageSize - 1)
                c.moveToPage(idx)
                stablePageCountController.settleSeek(chapterIndex, idx)
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                if (stablePageCountController.endInteraction()) {
                    _pageCountUpdates.tryEmit(Unit)
                }
                return true
            }
        }

        // Different chapter (or layout not ready): the offset stays pending until the chapter has loaded.
        pendingChapterProgression = null
        pendingChapterPageOffset = offset
        c.openChapter(chapterIndex, 0)
        return true
    }

    /**
     * Resolve the requested [displayPageIndex] through [stablePageCountController]
     * and navigate to the target chapter + in-chapter page offset.
     */
    fun goToDisplayedPage(displayPageIndex: Int): Boolean {
        val target = stablePageCountController.resolveSeekTarget(displayPageIndex) ?: return false
        return goToChapterPageOffset(target.chapterIndex, target.pageOffset, target.displayPageIndex)
    }

    /**
     * Example: progression 0.5 in a 9-page current chapter gives page 4, and 1.0 gives 9, clamped
     * to 8. For another chapter, or one without pages yet, the clamped progression is stored as
     * pending.
     */
    fun goToChapterProgression(chapterIndex: Int, progressionInChapter: Double): Boolean {
        val c = ReadBookController
        val count = c.chapterCount
        if (chapterIndex !in 0 until count) return false
        val clamped = progressionInChapter.coerceIn(0.0, 1.0)
        if (chapterIndex == c.durChapterIndex) {
            val cur = c.curChapter
            if (cur != null && cur.pageSize > 0) {
                val idx = ((cur.pageSize * clamped).toInt()).coerceIn(0, cur.pageSize - 1)
                c.moveToPage(idx)
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }

        pendingChapterProgression = clamped
        c.openChapter(chapterIndex, 0)
        return true
    }

    /**
     * A fragment is first resolved through the anchor table to an exact char offset. Otherwise the
     * chapter is found by path (TXT fragments by chapter number), then by a looser path match. A
     * zero-length entry opens the entry after it, and the fragment is kept pending. Chapters come
     * from the repository when allChapters is not loaded.
     */
    fun goToHref(href: String, animated: Boolean): Boolean {
        fun decodeHref(value: String): String {
            // Uri.decode leaves '+' as it is, unlike URLDecoder in splitCatalogHref.
            return runCatching { Uri.decode(value) }.getOrDefault(value)
        }

        val c = ReadBookController
        val book = c.book ?: return false
        val (path, fragment) = splitCatalogHref(href)
        if (fragment.isNotEmpty()) {
            val anchorHref = "$path#$fragment"
            val resolution = AppState.instance.anchorTable()?.run {
                resolve(c.durChapterIndex, anchorHref, LinkType.Internal)
            }
            if (resolution is AnchorTable.Resolution.ResolvedLocation) {
                if (resolution.chapterIndex == c.durChapterIndex) {
                    c.moveToPage(c.curChapter?.getPageIndexByCharIndex(resolution.charOffset) ?: 0)
                } else {
                    pendingCharOffsetJump = resolution.charOffset
                    c.openChapter(resolution.chapterIndex, resolution.charOffset)
                }
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }

        val chapters = allChapters ?: AppState.instance.chapterRepository().let { repo ->
            c.book?.let { b ->
                val n = repo.countChapters(b.bookUrl)
                if (n <= 0) emptyList() else repo.loadChapters(b.bookUrl, 0, n)
            } ?: emptyList()
        }
        if (chapters.isEmpty()) return false

        val pathDecoded = decodeHref(path)
        val txtVirtual = fragment.startsWith("readium-txt-chapter-")
        var targetIdx = if (!txtVirtual) {
            chapters.indexOfFirst { ch -> decodeHref(ch.url.substringBefore("#")) == pathDecoded }
        } else {
            txtCatalogTargetListIndex(fragment, chapters.map { it.index }) ?: -1
        }
        if (targetIdx < 0 && !txtVirtual) {
            val pathNorm = pathDecoded.trim().trim('/')
            targetIdx = chapters.indexOfFirst { ch ->
                val u = decodeHref(ch.url.substringBefore("#")).trim().trim('/')
                // The looser rule: the paths are equal after trimming slashes, or either contains
                // the other as a path segment.
                u == pathNorm || u.contains("/$pathNorm") || pathNorm.contains("/$u")
            }
        }
        val targetChapter = chapters.getOrNull(targetIdx)
        if (targetIdx < 0 || targetChapter == null) return false
        // A zero-length entry (start == end) is skipped in favour of the entry after it.
        if (targetChapter.start != null && targetChapter.end != null && targetChapter.start == targetChapter.end) {
            val subIdx = targetIdx + 1
            if (subIdx < chapters.size) {
                c.openChapter(subIdx, 0)
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }
        pendingTocFragment = fragment.takeIf { it.isNotEmpty() }
        c.openChapter(targetIdx, 0)

        emitCurrentLocator()
        paginationListener?.onPageChanged(_currentLocator.value)
        return true
    }

    fun goToNextChapter(animated: Boolean): Boolean {
        val advanced = ReadBookController.moveNextChapter(true)
        if (advanced) {
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
        }
        return advanced
    }

    /**
     * Moves only when the controller's cached previous chapter is the previous visible one, so
     * hidden chapters are stepped over. Otherwise it returns false without moving.
     */
    fun goToPreviousChapter(animated: Boolean, toLast: Boolean): Boolean {
        val c = ReadBookController
        val expectedIndex = previousVisibleChapterIndex(c.durChapterIndex, c.chapterCount, hiddenEmptyChapterIndices)
            ?: return false
        if (c.prevChapter?.position != expectedIndex) return false
        val res = c.moveToPrevChapter(upContent = true, toLast = toLast)

        if (res) {
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
        }
        return res
    }

    /**
     * Picks a chapter only, at offset 0. Example: 10 chapters at 0.37 give chapter 3, and 1.0
     * gives 10, clamped to 9.
     */
    fun goToTotalProgression(progression: Double): Boolean {
        val c = ReadBookController
        val count = c.chapterCount
        if (count <= 0) return false
        val clamped = progression.coerceIn(0.0, 1.0)
        val idx = ((count * clamped).toInt()).coerceIn(0, count - 1)
        c.openChapter(idx, 0)
        emitCurrentLocator()
        paginationListener?.onPageChanged(_currentLocator.value)
        return true
    }

    /**
     * A locator with another href must still match the current chapter, and a TXT locator must not
     * name another chapter. When no position can be found, or the chapter has no pages, the
     * locator counts as visible. With an animated page delegate, the content view's line viewport
     * decides; otherwise the char range of the page on screen does.
     */
    override suspend fun isLocatorVisible(locator: Locator): Boolean {
        val current = _currentLocator.value
        val c = ReadBookController
        val tc = c.curChapter
        val targetPosition = locator.text.highlight
        val sameHref = locator.href == current.href

        if (!sameHref && (tc == null || !isLocatorInCurrentChapter(locator, tc))) return false

        if (isTxtBook) {
            val chapterIdx = (locator.locations.position ?: 0) - 1
            if (chapterIdx >= 0 && chapterIdx != c.durChapterIndex) return false
        }

        val tc2 = tc ?: return true
        if (tc2.pageSize <= 0) return true
        val chapterPosition = resolveLocatorChapterPosition(
            tc2.content,
            locator.text.before,
            targetPosition,
            locator.text.after,
            locator.locations.progression
        )
        if (chapterPosition < 0) return true

        val durPageIdx = c.durPageIndex.coerceIn(0, tc2.pages.lastIndex)
        val page = tc2.pages[durPageIdx]
        val pageStart = page.chapterPosition
        val pageEnd = page.chapterPosition + page.charSize
        val targetPageIndex = tc2.getPageIndexByCharIndex(chapterPosition)

        val lineGeometry = (readView?.pageDelegate as? AnimatedPageDelegate)
            ?.let { readView?.curPage?.contentTextView }
            ?.lineViewport(targetPageIndex - durPageIdx, chapterPosition)
        val inLineRange = lineGeometry?.isLineVisible ?: (chapterPosition in pageStart until pageEnd)

        if (lastVisibleState != inLineRange) {
            Log.d(
                "TTS_DEBUG",
                "isLocatorVisible CHANGED: visible=${lastVisibleState}->${inLineRange}, chapterPos=$chapterPosition, durPageIdx=$durPageIdx, targetPageIdx=$targetPageIndex, viewport=$lineGeometry, pageRange=[$pageStart,$pageEnd), contentLen=${tc2.content.length}, text=${locator.text.highlight?.take(15)}"
            )
            lastVisibleState = inLineRange
        }
        return inLineRange
    }

    // Page mode 3 is the scroll mode.
    fun isScrollMode(): Boolean = ColorPalette.instance.pageMode() == 3

    /**
     * Delegates to the persistence policy with the book type and the locator's extra keys.
     */
    fun mayPersistCurrentProgress(locator: Locator): Boolean {
        return NativeProgressPersistencePolicy.hasPrecisePosition(
            isTxtBook,
            locator.locations.otherLocations
        )
    }

    /**
     * A real size is required. The cached chapters stop laying out, and the callback refreshes the
     * pages for the new size.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val v = view ?: return
        val w = v.width
        val h = v.height
        if (w > 0 && h > 0) {
            ChapterProvider.setViewSize(w, h)
            val c = ReadBookController
            c.curChapter?.cancelLayout()
            c.prevChapter?.cancelLayout()
            c.nextChapter?.cancelLayout()
            c.callback?.refreshPages()
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
        }
    }

    /**
     * The arguments are read here, so the initial locator is visible through currentLocator before
     * any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialLocator = arguments?.getParcelable(ARG_INITIAL_LOCATOR)
        bookFilePath = arguments?.getString(ARG_BOOK_FILE_PATH)
        initialLocator?.let {
            _currentLocator.value = it
        }
        Log.d(
            "NativeBoot",
            "NativeNavigatorFragment.onCreate bookFilePath=${bookFilePath} initLocator=${initialLocator?.href} " +
                "args=${arguments?.keySet()}"
        )
    }

    fun pageStartOffset(chapterIndex: Int): Int {
        return stablePageCountController.pageStartOffset(chapterIndex)
    }

    /**
     * Builds the ReadView to fill its parent and wires the selection, tap and touch callbacks. It
     * wraps the view in a layer that asks shouldIntercept (menu expanded) and shouldPassThroughTap
     * (a hit on the current page). The same link, decoration and footnote handlers go on all three
     * page views, so a tap behaves alike on whichever page is shown.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): android.view.View {
        Log.d("NativeBoot", "NativeNavigatorFragment.onCreateView begin hostIsCallback=${requireActivity() is ReadView.Callback}")
        val view = ReadView(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
        readView = view
        view.onTextSelectionStarted = { handleTextSelectionStarted() }
        view.onTap = { x, y -> handleTap(x, y) }
        val touchSlop = ViewConfiguration.get(requireContext()).scaledTouchSlop
        val downX = Ref.FloatRef()
        val downY = Ref.FloatRef()
        val hasDownPoint = Ref.BooleanRef()
        view.setOnTouchListener { touchedView, event ->
            handleTouch(downX, downY, hasDownPoint, view, touchSlop, touchedView, event)
        }
        activeReadView = view

        val wrapper = TouchInterceptingFrameLayout(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            setShouldInterceptProvider { shouldIntercept() }
            setShouldPassThroughTapProvider { x, y -> shouldPassThroughTap(view, x, y) }
            setOnTouchStateChanged(::onTouchStateChanged)
            setOnIntercepted(::onIntercepted)
        }
        wrapper.addView(view)
        Log.d(
            "NativeBoot",
            "NativeNavigatorFragment.onCreateView ReadView created " +
                "hash=${System.identityHashCode(view)} wrapped",
        )

        val readerLinkClickListener: (LinkType, String, Int, String) -> Unit = { linkType, href, pageIndex, resolveKey ->
            onLinkClick(linkType, href, pageIndex, resolveKey)
        }
        view.curPage.contentTextView.linkClickListener = readerLinkClickListener
        view.prevPage.contentTextView.linkClickListener = readerLinkClickListener
        view.nextPage.contentTextView.linkClickListener = readerLinkClickListener
        val decorationTapHandler: (String, Rect) -> Unit = { id, rect ->
            onDecorationTap(id, rect)
        }
        view.curPage.contentTextView.decorationTapListener = decorationTapHandler
        view.prevPage.contentTextView.decorationTapListener = decorationTapHandler
        view.nextPage.contentTextView.decorationTapListener = decorationTapHandler
        val routedFootnoteTapHandler = { kind: Int, routeId: Int, entry: FootnoteEntry?, anchorRect: Rect ->
            onRoutedFootnoteTap(kind, routeId, entry, anchorRect)
        }
        view.curPage.contentTextView.routedFootnoteTapListener = routedFootnoteTapHandler
        view.prevPage.contentTextView.routedFootnoteTapListener = routedFootnoteTapHandler
        view.nextPage.contentTextView.routedFootnoteTapListener = routedFootnoteTapHandler

        rootWrapper = wrapper
        installSelectionController()
        return wrapper
    }

    /**
     * Stops running work first, then clears shared state only if it still belongs to this
     * fragment. That covers the controller callback, the book globals and CSS tables when the same
     * book is loaded, and the shared view and selection controller. The views are released before
     * super.
     */
    override fun onDestroyView() {
        cancelCurrentChapterRelayout()
        shortBookExactPaginationJob?.cancel()
        shortBookExactPaginationJob = null
        shortBookExactPaginationCenterIndex = -1
        if (ReadBookController.callback === readBookCallBack) {
            ReadBookController.callback = null
        }
        AppState.setCssChangeListener(null)
        val book = currentBook
        if (book != null && ReadBookController.book?.bookUrl == book.bookUrl) {
            ReadBookController.book = null
            ReadBookController.clearChapters()
            ReadBookController.chapterCount = 0
            ReadBookController.pageListIndex = 0
            ReadBookController.durChapterIndex = 0
            ReadBookController.durCharOffset = 0
            ReadBookController.chapterTitle = null
            AppState.clearCssTables()
            Log.d("NativeBoot", "NativeNavigatorFragment.onDestroyView cleared ReadBook + CSS tables for ${book.bookUrl}")
        }
        if (activeReadView === readView) activeReadView = null
        val controller = selectionController
        controller?.release()
        selectionController = null
        if (activeSelectionController === controller) activeSelectionController = null
        rootWrapper = null
        readView = null
        super.onDestroyView()
    }

    /**
     * The pending persist job is cancelled and the read time written synchronously, blocking until
     * the IO work returns.
     */
    override fun onPause() {
        super.onPause()
        progressPersistJob?.cancel()
        runBlocking { persistReadRecord() }
    }

    override fun onStop() {
        super.onStop()
        progressPersistJob?.cancel()
        runBlocking { persistReadRecord() }
    }

    /**
     * Only a fresh start without saved state loads the book. For non-TXT files the document cache
     * entry is evicted and the controller globals are reset. Loading then waits for the content
     * view's first layout, so the page size is known. The locator flow persists the read record
     * 500 ms after the last change; drop(1) skips the value present when collection starts.
     */
    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AppState.setCssChangeListener { mode, alphaColor, changed ->
            onReadingStateChanged(view, mode, alphaColor, changed)
        }

        val rv = readView
        val path = bookFilePath
        Log.d("NativeBoot", "NativeNavigatorFragment.onViewCreated rvNull=${rv == null} pathNull=${path == null} path=$path savedInstanceState=${savedInstanceState != null}")

        if (rv != null && path != null && savedInstanceState == null) {
            if (!path.endsWith(".txt", ignoreCase = true)) {
                ChapterDocumentLoader.cache.evict(path)
            }
            ReadBookController.book = null
            ReadBookController.clearChapters()
            ReadBookController.chapterCount = 0
            ReadBookController.pageListIndex = 0
            ReadBookController.durChapterIndex = 0
            ReadBookController.durCharOffset = 0
            ReadBookController.chapterTitle = null
            Log.d("NativeBoot", "NativeNavigatorFragment.onViewCreated cleared ReadBook globals before scheduling new book load")

            Log.d("NativeBoot", "NativeNavigatorFragment.onViewCreated scheduling initReadBookAndLoadFirstChapter via contentTextView.doOnLayout")
            val ctv = rv.curPage.contentTextView
            ctv.doOnLayout {
                Log.d("NativeBoot", "NativeNavigatorFragment.onViewCreated ctv.doOnLayout fired rv=${rv.width}x${rv.height} ctv=${ctv.width}x${ctv.height}")
                lifecycleScope.launch {
                    initReadBookAndLoadFirstChapter(path, rv)
                }
            }
        } else {
            Log.w(
                "NativeBoot",
                "NativeNavigatorFragment.onViewCreated SKIP initReadBook (rv=$rv path=$path savedInstanceState=${savedInstanceState != null}) — reader will stick on '加载数据中…'",
            )
        }

        val USER_DEBOUNCE_MS = 500L
        _currentLocator
            .drop(1)
            .debounce(USER_DEBOUNCE_MS)
            .onEach {
                persistReadRecord()
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Drops all cached chapters and the TXT content cache, then runs the full load again for the
     * same file.
     */
    fun reloadBook() {
        val path = bookFilePath ?: return
        val rv = readView ?: return
        ReadBookController.curChapter?.cancelLayout()
        ReadBookController.prevChapter?.cancelLayout()
        ReadBookController.nextChapter?.cancelLayout()
        ReadBookController.clearChapters()
        ReadBookController.chapterCount = 0
        TxtContentSource.cache.clear()
        lifecycleScope.launch {
            initReadBookAndLoadFirstChapter(path, rv)
        }
    }

    fun removeInputListener(listener: InputListener) {
        inputListeners.remove(listener)
    }

    override suspend fun scrollTtsLocatorIntoComfortZone(locator: Locator): Boolean {
        return super.scrollTtsLocatorIntoComfortZone(locator)
    }

    /**
     * Returns the resolved location's start and end, or null for any other kind of resolution.
     */
    fun resolveTocHref(href: String): Pair<Int, Int>? {
        val anchors = AppState.anchorTable
        val resolve = anchors?.resolve(ReadBookController.durChapterIndex, href, LinkType.Internal)
        return (resolve as? AnchorTable.Resolution.ResolvedLocation)?.let {
            it.start to it.end
        }
    }

    /**
     * The global setting is written on every call, but the overflow is republished only when the
     * value changes.
     */
    fun setClickToPageSupported(enabled: Boolean) {
        ClickToPageSettings.supported = enabled
        if (clickToPageSupported == enabled) return
        clickToPageSupported = enabled
        _overflow.value = currentOverflow()
    }

    /**
     * Each style setter returns early when the value is unchanged, because applyStyleAndRefresh
     * discards and re-lays out every cached chapter.
     */
    fun setLetterSpacing(px: Float) {
        if (ColorPalette.letterSpacing == px) return
        ColorPalette.letterSpacing = px
        applyStyleAndRefresh()
    }

    fun setFirstLineIndentEnabled(enabled: Boolean) {
        if (ColorPalette.firstLineIndentEnabled == enabled) return
        ColorPalette.firstLineIndentEnabled = enabled
        applyStyleAndRefresh()
    }

    /**
     * A null path is stored as an empty string.
     */
    fun setFont(fontPath: String?) {
        val resolved = fontPath ?: ""
        if (ColorPalette.roundTripFontPath == resolved) return
        ColorPalette.roundTripFontPath = resolved
        applyStyleAndRefresh()
    }

    fun setFontSize(sp: Int) {
        if (sp <= 0) return
        if (ColorPalette.fontSize == sp) return
        ColorPalette.fontSize = sp
        applyStyleAndRefresh()
    }

    /**
     * A new ColorDrawable is created on each call and the background check compares by identity,
     * so this always refreshes the background when a view exists.
     */
    fun setColorTheme(textColor: Int, linkColor: Int, bgColor: Int) {
        applyReadingBackground(textColor, linkColor, bgColor, ColorDrawable(bgColor))
    }

    fun setLineSpacing(extraDpTimesTen: Int) {
        if (ColorPalette.lineSpacing == extraDpTimesTen) return
        ColorPalette.lineSpacing = extraDpTimesTen
        applyStyleAndRefresh()
    }

    /**
     * The var already generates a setter with this JVM name, so these explicit setters get other
     * JVM names to avoid a clash.
     */
    @JvmName("setMenuExpandedProviderFn")
    fun setMenuExpandedProvider(menuExpandedProvider: (() -> Boolean)?) {
        this.menuExpandedProvider = menuExpandedProvider
    }

    @JvmName("setListenerFn")
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    @JvmName("setLocatorCodecFn")
    fun setLocatorCodec(value: NativeLocatorCodec?) {
        locatorCodec = value
        selectionAdapter.setCodec(value)
    }

    @JvmName("setOnMenuToggleRequestedFn")
    fun setOnMenuToggleRequested(onMenuToggleRequested: (() -> Unit)?) {
        this.onMenuToggleRequested = onMenuToggleRequested
    }

    @JvmName("setPaginationListenerFn")
    fun setPaginationListener(paginationListener: PaginationListener?) {
        this.paginationListener = paginationListener
    }

    @JvmName("setOnUserTouchStateChangedFn")
    fun setOnUserTouchStateChanged(onUserTouchStateChanged: ((Boolean) -> Unit)?) {
        this.onUserTouchStateChanged = onUserTouchStateChanged
    }

    @JvmName("setOnUserVerticalScrollFn")
    fun setOnUserVerticalScroll(onUserVerticalScroll: (() -> Unit)?) {
        this.onUserVerticalScroll = onUserVerticalScroll
    }

    fun setOneHandedModeSupported(enabled: Boolean) {
        ClickToPageSettings.oneHandedMode = enabled
        if (oneHandedModeSupported == enabled) return
        oneHandedModeSupported = enabled
        _overflow.value = currentOverflow()
    }

    /**
     * Matching is case-insensitive, and an unknown name is ignored.
     */
    fun setPageAnimation(mode: String) {
        val animation = when (mode.lowercase()) {
            "none", "no_anim", "noanim" -> PageAnimation.NO_ANIM
            "cover" -> PageAnimation.COVER
            "slide" -> PageAnimation.SLIDE
            "simulation" -> PageAnimation.SIMULATION
            "scroll" -> PageAnimation.SCROLL
            else -> return
        }
        setPageAnimation(animation)
    }

    /**
     * Stored as the palette's page-animation number; 3 is the scroll value that setScrollMode also
     * uses.
     */
    fun setPageAnimation(mode: PageAnimation) {
        val newMode = when (mode) {
            PageAnimation.COVER -> 0
            PageAnimation.SLIDE -> 1
            PageAnimation.SIMULATION -> 2
            PageAnimation.SCROLL -> 3
            PageAnimation.NO_ANIM -> 4
        }
        ColorPalette.pageAnim = newMode
        _overflow.value = currentOverflow()
        ReadBookController.callback?.upContent()
    }

    /**
     * One value sets both margins.
     */
    fun setPageMargin(dp: Int) {
        if (ColorPalette.horizontalMargin == dp && ColorPalette.verticalMargin == dp) return
        ColorPalette.horizontalMargin = dp
        ColorPalette.verticalMargin = dp
        applyStyleAndRefresh()
    }

    fun setParagraphSpacing(dp: Int) {
        if (ColorPalette.paragraphSpacing == dp) return
        ColorPalette.paragraphSpacing = dp
        applyStyleAndRefresh()
    }

    fun setTextJustify(justify: Boolean) {
        if (ColorPalette.textJustify == justify) return
        ColorPalette.textJustify = justify
        applyStyleAndRefresh()
    }

    /**
     * Example: with pageAnim 1 in use, enabling scroll stores 1 and sets 3, and disabling restores
     * 1. Enabling twice keeps the stored 1, because 3 is never stored.
     */
    fun setScrollMode(scroll: Boolean) {
        if (scroll) {
            if (ColorPalette.pageAnim != 3) {
                lastHorizontalPageAnim = ColorPalette.pageAnim
            }
            ColorPalette.pageAnim = 3 // SCROLL
        } else {
            ColorPalette.pageAnim = lastHorizontalPageAnim
        }
        _overflow.value = currentOverflow()
        ReadBookController.callback?.upContent()
    }

    override fun <T : Decoration.Style> supportsDecorationStyle(style: KClass<T>): Boolean =
        style == Decoration.Style.Highlight::class ||
            style == Decoration.Style.Underline::class ||
            style == Decoration.Style.Note::class

    // 装饰监听未实现，空操作。
    override fun addDecorationListener(group: String, listener: DecorableNavigator.Listener) {
    }

    override fun removeDecorationListener(listener: DecorableNavigator.Listener) {
    }

    /**
     * A link goes through goToHref with its href as a string.
     */
    override fun go(link: Link, animated: Boolean): Boolean =
        goToHref(link.href.toString(), animated)

    /**
     * 当前书籍的总页数估计值。
     */
    fun totalPagesEstimated(): Int = stablePageCountController.totalPages()

    enum class PageAnimation { COVER, SLIDE, SIMULATION, SCROLL, NO_ANIM }
    /**
     * Every callback defaults to a no-op.
     */
    interface Listener {
        fun onDecorationActivated(decorationId: String, locator: Locator, columnRect: Rect) {}
        fun onExternalLink(url: String) {}
        fun onFootnoteActivated(content: FootnoteContent, anchorRect: Rect) {}
        fun onFootnoteJumped(fromLocator: Locator, toLocator: Locator) {}
        fun onSelection(data: NativeSelectionAdapter.EnhancedSelectionData) {}
        fun onSelectionCancelled() {}
        fun onSelectionMenuTransientDismiss() {}
    }

    /**
     * The fields mirror the arguments of applySearchHighlightToCurrentChapter, so a stored hit can
     * be replayed once its chapter has pages.
     */
    internal data class PendingSearchHighlight(
        val chapterIndex: Int,
        val query: String,
        val textBefore: String,
        val ordinalInHref: Int,
        val charOffsetInChapter: Int = -1,
    )

    /**
     * 脚注内容载体：
     *  - [html] 脚注内容 HTML
     *  - [title] 标题，可为 null
     *  - [sourceXhtmlHref] 脚注所在源 XHTML 的 href
     */
    data class FootnoteContent(val html: String, val title: String?, val sourceXhtmlHref: String)

    /** 可重排书源概况：总字节数与各章权重。 */
    internal data class ReflowableSourceProfile(
        val totalBytes: Long,
        val chapterWeights: LongArray,
    )

    /**
     * The char offset a decoded (chapter index, position) gives in a chapter of [contentLength]
     * chars, clamped to it; -1 when nothing was decoded or it names another chapter.
     */
    private fun resolveHighlightChapterPosition(
        contentLength: Int,
        expectedChapterIndex: Int?,
        chapterPosition: Pair<Int, Int>?,
    ): Int {
        val (chapterIndex, start) = chapterPosition ?: return -1
        if (expectedChapterIndex != null && chapterIndex != expectedChapterIndex) return -1
        /**
         * Clamped to the content length, which is one past the last char. Example: start 620 in a
         * 500-char chapter gives 500.
         */
        return start.coerceIn(0, contentLength)
    }

    /**
     * Finds a locator's text in [content]: the highlight after its text before, else before its
     * text after, else alone; failing that the progression's offset, or -1.
     */
    private fun resolveLocatorChapterPosition(
        content: String,
        before: String?,
        highlight: String?,
        after: String?,
        progression: Double?,
    ): Int {
        if (!highlight.isNullOrEmpty()) {
            // Up to LOCATOR_CONTEXT_CHARS chars of context are used on each side.
            val lead = before.orEmpty().takeLast(LOCATOR_CONTEXT_CHARS)
            if (lead.isNotEmpty()) content.indexOf(lead + highlight).takeIf { it >= 0 }?.let { return it + lead.length }
            val tail = after.orEmpty().take(LOCATOR_CONTEXT_CHARS)
            if (tail.isNotEmpty()) content.indexOf(highlight + tail).takeIf { it >= 0 }?.let { return it }
            content.indexOf(highlight).takeIf { it >= 0 }?.let { return it }
        }
        if (progression == null || content.isEmpty()) return -1
        // Example: progression 0.25 in a 1000-char chapter gives 250. The result never passes the
        // last char.
        return (content.length * progression).toInt().coerceIn(0, content.length - 1)
    }

    /** A colour theme alone: the header and footer colour, the tint and the blur stay as they are. */
    fun applyReadingBackground(textColor: Int, linkColor: Int, bgColor: Int, background: Drawable?) =
        applyReadingBackground(
            textColor, linkColor, bgColor, background,
            headerFooterTextColor = HeaderFooterSettings.textColor,
            backgroundTintAlpha = ColorPalette.backgroundTintAlphaPercent / 100f,
            backgroundBlurRadius = ColorPalette.backgroundBlurRadius,
            refreshContent = true,
        )

    // The read view's and the touch layer's callbacks, on the handlers above.
    private fun handleTextSelectionStarted() {
        notifyInputListeners(this)
        inputListeners.toList().forEach { it.onLongClick() }
    }

    /** A tap on the page goes to the input listeners in turn until one takes it. */
    private fun handleTap(x: Float, y: Float): Boolean =
        inputListeners.toList().any { it.onTap(TapEvent(PointF(x, y)), clickedBlank = false, clickedLocator = null) }

    /** A TXT book's contents: the publication's entries, each naming its chapter by number. */
    internal fun txtTableOfContents(): List<Link> = publication.tableOfContents.map { link ->
        val chapter = publication.readingOrder.indexOfFirst { it.properties["startOffset"] == link.properties["startOffset"] }
        // The chapter number is the reading-order position with the same startOffset property.
        // When none matches, the fragment carries -1.
        link.copy(href = Url("${link.href}#$TXT_CATALOG_FRAGMENT_PREFIX$chapter")!!)
    }

    private fun handleTouch(
        downX: Ref.FloatRef,
        downY: Ref.FloatRef,
        hasDownPoint: Ref.BooleanRef,
        view: ReadView,
        touchSlop: Int,
        touchedView: View,
        event: MotionEvent,
    ): Boolean = handleTouchEvent(downX, downY, hasDownPoint, view, touchSlop, this, touchedView, event)

    /** A tap while the menu is open closes it instead of reaching the page. */
    private fun shouldIntercept(): Boolean = isMenuExpanded(this)

    /**
     * Taps that hit the current page are passed through the intercepting layer.
     */
    private fun shouldPassThroughTap(view: ReadView, x: Float, y: Float): Boolean = hitCurrentPage(view, x, y)

    private fun onTouchStateChanged(touching: Boolean) = notifyTouchStateChanged(this, touching)

    private fun onIntercepted() = onTouchIntercepted()

    private fun onLinkClick(linkType: LinkType, href: String, pageIndex: Int, altText: String) =
        handleLinkClick(this, linkType, href, pageIndex, altText)

    private fun onDecorationTap(decorationId: String, rect: Rect) = handleDecorationClick(this, decorationId, rect)

    /**
     * A tap without an entry is ignored.
     */
    private fun onRoutedFootnoteTap(chapterIdx: Int, paragraphIdx: Int, entry: FootnoteEntry?, anchorRect: Rect) {
        handleRoutedFootnote(this, chapterIdx, paragraphIdx, entry ?: return, anchorRect)
    }

    /**
     * The CSS-change listener's three values are handled as a details toggle.
     */
    private fun onReadingStateChanged(view: View, chapterIdx: Int, detailsIdx: Int, defaultOpen: Boolean) =
        onDetailsToggled(view, chapterIdx, detailsIdx, defaultOpen)

    /**
     * Finds a persisted highlight in the first candidate chapter whose text holds it (by its
     * stored position, else by its text) and goes there on the main thread.
     */
    private suspend fun goToPersistedHighlight(
        candidateChapterIndices: List<Int>,
        @Suppress("UNUSED_PARAMETER") spineIndexLookup: IntArray?,
        locator: Locator,
        book: Book,
        chapters: List<BookChapter>,
        animated: Boolean,
    ) {
        // EpubTextProvider supplies each candidate chapter's text, and chapters without text are
        // skipped.
        val texts = EpubTextProvider(this, chapters, book)
        val resolved = candidateChapterIndices.firstNotNullOfOrNull { chapterIndex ->
            val content = texts.textFor(chapterIndex) ?: return@firstNotNullOfOrNull null
            val position = locateHighlightInChapter(content, locator, chapterIndex).takeIf { it >= 0 }
                ?: resolveLocatorChapterPosition(content, locator.text.before, locator.text.highlight, locator.text.after, null)
                    .takeIf { it >= 0 }
            position?.let { chapterIndex to it }
        }
        // Navigation runs on the main thread, and a null resolution is passed on as well.
        withContext(Dispatchers.Main) {
            PersistedHighlightNavigation(book, resolved, locator, this@NativeNavigatorFragment, animated).goTo()
        }
    }
}
