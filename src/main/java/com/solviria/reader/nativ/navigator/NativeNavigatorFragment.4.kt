package com.solviria.reader.nativ.navigator

import android.graphics.Rect
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.lifecycleScope
import anchor.AnchorTable
import chaptersource.ChapterDocumentLoader
import content.TxtContentSource
import chaptertext.BookContent
import chaptertext.ChapterLineSplitter
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutListener
import com.solviria.reader.nativ.link.LinkType
import footnote.FootnoteEntry
import input.InputListener
import app.readbook.ReadBookController
import state.AppState
import java.net.URLDecoder
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.suspendCancellableCoroutine
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

class NativeNavigatorFragment :
    NavigatorFragment(),
    h_2,
    a_2 {

    internal var isTxtBook = false
    private var listener: Listener? = null
    private var locatorCodec: NativeLocatorCodec? = null
    private var menuExpandedProvider: (() -> Boolean)? = null
    private var onUserTouchStateChanged: ((Boolean) -> Unit)? = null
    private var onUserVerticalScroll: (() -> Unit)? = null
    private var footnoteForceMode: FootnoteForceMode = FootnoteForceMode.AUTO
    private val inputListeners: MutableList<InputListener> = mutableListOf()

    private fun isLocatorInCurrentChapter(
        locator: Locator,
        tc: TextChapter,
    ): Boolean {
        // A blank href or chapter url never matches. Otherwise either string containing the other
        // counts as a match.
        val locatorHref = locator.href.toString().takeIf { it.isNotEmpty() } ?: return false
        val chapterUrl = tc.chapter?.url?.takeIf { it.isNotEmpty() } ?: return false
        if (locatorHref == chapterUrl ||
            chapterUrl.contains(locatorHref) ||
            locatorHref.contains(chapterUrl)
        ) return true
        // For non-TXT books a matching position is enough; TXT books use the stricter checks
        // below.
        if (!isTxtBook && locatorPositionMatchesChapter(locator.locations.position, tc.position)) {
            return true
        }
        // TXT books: a 1-based locator position that names another chapter rules the locator out.
        if (isTxtBook) {
            // position is 1-based; a missing position becomes -1, which skips this check.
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

    private fun isPersistedHighlightLocator(locator: Locator): Boolean {
        val hasSelectedText = !locator.text.highlight.isNullOrEmpty()
        if (!hasSelectedText) return false
        // A locator that resolves to a native page target is a page locator, even when it carries
        // highlight text.
        if (nativePageLocatorTarget(locator.locations.otherLocations, ReadBookController.chapterCount) != null) {
            return false
        }
        // Either a partialCfi entry or an epubcfi( fragment marks the locator as stored.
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
        // A chapter whose start equals its end is treated as generated, like one made without a
        // pattern; both pass false to the splitter.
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
                    // beforeTitleContent goes ahead of every split line.
                    lines.add(0, chapter.beforeTitleContent)
                }
            }
        } else {
            // Only space, tab and CR are trimmed, and empty lines are dropped. Line indices
            // therefore count non-empty lines only.
            contentText
                .split("\n")
                .map { it.trim(' ', '\t', '\r') }
                .filter { it.isNotEmpty() }
                .toMutableList()
        }
        // TXT lines are not filtered, so this triggers there only when the splitter returns no
        // lines.
        if (skipEmptyContent && textList.isEmpty()) {
            Log.d("NativeBoot", "layoutChapter[$chapterIndex] has no visible content → skip")
            return null
        }
        val bookContent = BookContent(false, textList)
        Log.d(
            "NativeBoot",
            "layoutChapter[$chapterIndex] calling getTextChapterAsync title=${chapter.title} lines=${textList.size}",
        )
        // Layout runs asynchronously in lifecycleScope; the returned chapter may still be
        // incomplete.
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
                    // The isActive guard keeps a later callback, or one after cancellation, from
                    // resuming the continuation a second time.
                    if (cont.isActive) cont.resume(tc)
                }

                override fun onLayoutException(e: Throwable) {
                    Log.w("NativeBoot", "layoutChapter[$chapterIndex] layout failed", e)
                    // A layout failure yields null, the same result as missing content.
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
        // Both a chapter index and a start position are needed to skip the codec; each key falls
        // back to its older name.
        val nativeChapter = (position["nativeChapterIndex"] as? Number)?.toInt()
            ?: (position["chapterIndex"] as? Number)?.toInt()
        val nativeStart = (position["nativeChapterStartPos"] as? Number)?.toInt()
            ?: (position["charOffsetInChapter"] as? Number)?.toInt()
        val chapterPosition = if (nativeChapter != null && nativeStart != null) {
            nativeChapter to nativeStart
        } else {
            // Yields null when no codec is set.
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
            while (idx >= 0 && k < ordinalInHref) {
                // Search resumes after the previous match, so hits never overlap: "aa" in "aaaa"
                // with ordinal 1 gives index 2.
                idx = content.indexOf(query, idx + query.length)
                k++
            }
            // An ordinal beyond the number of occurrences falls through to the context match.
            if (idx >= 0) return idx
        }
        if (textBefore.isNotEmpty()) {
            val idx = content.indexOf(textBefore + query)
            // Returns the start of the query, not of the prefix: textBefore "the ", query "cat" in
            // "a the cat" gives 2 + 4 = 6.
            if (idx >= 0) return idx + textBefore.length
        }
        // -1 when the query does not occur at all.
        return content.indexOf(query)
    }

    // Tries the stored start position, then positions around the progression, then the generic resolver.
    private fun locateTtsHighlightInChapter(content: String, locator: Locator): Int {
        val selectedText = locator.text.highlight
        if (selectedText.isNullOrEmpty()) return -1

        val nativeStart = (locator.locations.otherLocations["nativeChapterStartPos"] as? Number)?.toInt()
        // The stored start is used only if the highlighted text really begins there.
        if (nativeStart != null &&
            nativeStart >= 0 &&
            nativeStart + selectedText.length <= content.length &&
            content.startsWith(selectedText, startIndex = nativeStart)
        ) {
            return nativeStart
        }

        val progression = locator.locations.progression
        if (progression != null && content.isNotEmpty()) {
            // Example: progression 0.5 on 1000 chars gives 500; progression 1.0 gives 1000,
            // clamped to lastIndex 999. The isNotEmpty check is required because coerceIn(0, -1)
            // throws on an empty string.
            val approxStart = (progression * content.length).toInt()
                .coerceIn(0, content.lastIndex)
            if (approxStart + selectedText.length <= content.length &&
                content.startsWith(selectedText, startIndex = approxStart)
            ) {
                return approxStart
            }
            // toInt truncates, so the start one character earlier is tried before searching
            // forward.
            val nearbyStart = (approxStart - 1).coerceAtLeast(0)
            if (nearbyStart + selectedText.length <= content.length &&
                content.startsWith(selectedText, startIndex = nearbyStart)
            ) {
                return nearbyStart
            }
            // Searches forward only from approxStart, so an occurrence before it is found only by
            // the generic resolver below.
            val nearbyIndex = content.indexOf(selectedText, startIndex = approxStart)
            if (nearbyIndex >= 0) return nearbyIndex
        }

        // Last resort, called without an expected chapter index.
        return locateHighlightInChapter(content, locator)
    }

    private fun locatorFromChapterPos(chapterIndex: Int, chapterPos: Int): Locator {
        val book = ReadBookController.book
        // A blank or missing book url becomes the "placeholder" href.
        val href = (book?.bookUrl ?: "").takeIf { it.isNotBlank() } ?: "placeholder"
        val base = Url.a.b(href)
            ?: Url.a.b("placeholder")!!
        // At least 1, so the division below cannot be by zero. Example: chapter 3 of 10 gives
        // position 4 and totalProgression 0.3.
        val totalChapters = ReadBookController.chapterCount.coerceAtLeast(1)
        return Locator(
            href = base,
            mediaType = MediaType.d.X(),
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
            // Title lines never take search marks.
            if (line.isTitle) continue
            val lineStart = line.chapterPosition
            val lineText = line.text
            val lineEnd = lineStart + lineText.length
            // Skips lines that do not overlap the half-open range, e.g. a line spanning 0..40
            // against a range 50..55.
            if (lineEnd <= contentPosition || lineStart >= end) continue
            var colCursor = 0
            for (column in line.columns) {
                if (column !is TextColumn) continue
                val needle = column.charData
                // Columns are found by searching the line text from a moving cursor, so repeated
                // characters map to successive occurrences. A column that cannot be found is
                // skipped without moving the cursor.
                val rel = lineText.indexOf(needle, colCursor)
                if (rel < 0) continue
                val absStart = lineStart + rel
                // Only the column's start offset is tested, so a column that begins before
                // contentPosition is not marked.
                if (contentPosition <= absStart && absStart < end) {
                    column.setSearchResult(true)
                    textPage.searchResult.add(column)
                }
                colCursor = rel + needle.length
            }
        }
    }

    private fun normalizeArchiveEntryPath(rawPath: String): String {
        // Input that cannot be decoded is kept raw. Backslashes become forward slashes before the
        // outer slashes are trimmed.
        val decoded = runCatching { URLDecoder.decode(rawPath, Charsets.UTF_8.name()) }.getOrDefault(rawPath)
        return decoded.replace('\\', '/').trim().trim('/')
    }

    /** Normalises chapter-href strings. Splits off the trailing #fragment, URL-decodes,
     *  trims surrounding whitespace and slashes. */
    private fun normalizeChapterHref(href: String): String {
        // The fragment is cut before decoding, so an encoded %23 inside the path survives as a
        // literal '#'.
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
        // Both flags are false for every link type except FootnotePopup.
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
            // Table hits and the default case share one dispatch, with an empty anchor rect.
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

    private fun handleDecorationClick(
        fragment: NativeNavigatorFragment,
        decorationId: String,
        anchor: Rect,
    ) {
        val locator = fragment.currentLocator.value
        fragment.listener?.onDecorationActivated(decorationId, locator, anchor)
    }

    private fun handleRoutedFootnote(
        fragment: NativeNavigatorFragment,
        chapterIdx: Int,
        paragraphIdx: Int,
        entry: FootnoteEntry,
        anchor: Rect,
    ) {
        val html = fragment.buildRoutedFootnoteHtml(chapterIdx, paragraphIdx, entry)
        // A blank rendering shows nothing.
        if (html.isBlank()) return
        fragment.listener?.onFootnoteActivated(
            FootnoteContent(html, entry.noteIds.firstOrNull(), ""),
            anchor,
        )
    }

    private fun notifyInputListeners(fragment: NativeNavigatorFragment) {
        // Iterates over a copy, so a listener may add or remove listeners during the callback.
        fragment.inputListeners.toList().forEach { it.onUserInput() }
    }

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
                // Resetting on DOWN limits the scroll callback to one call per gesture.
                fired.element = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (fired.element) return false
                // No callback while the view cannot scroll or is animating.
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
}
