package com.solviria.reader.nativ.navigator

import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import anchor.AnchorTable
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.link.LinkType
import config.ColorPalette
import delegate.AnimatedPageDelegate
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Locator
import app.readbook.ReadBookController
import state.AppState

/**
 * Chapter jumps run through ReadBookController. When the target chapter is not the loaded one, the
 * wanted position is stored in one of the pending fields before the chapter is opened.
 */
class NativeNavigatorFragment : NavigatorFragment(), h_2, org.readium.r2.navigator.a_2 {
    private var paginationListener: PaginationListener? = null
    private var bookFilePath: String? = null
    internal var allChapters: List<BookChapter>? = null

    internal var isTxtBook: Boolean = false

    internal var pendingChapterPageOffset: Int? = null
    internal var pendingChapterProgression: Double? = null

    internal var readView: ReadView? = null
    internal var hiddenEmptyChapterIndices: Set<Int> = emptySet()

    /**
     * A lambda, so the controller reads the current hiddenEmptyChapterIndices on each call rather
     * than the empty set present at construction.
     */
    internal val stablePageCountController = StablePageCountController(hiddenEmptyChapterIndices = { hiddenEmptyChapterIndices })
    /**
     * One slot of extra buffer lets tryEmit from non-suspending code hand over a signal. A second
     * signal while one is still buffered is not queued.
     */
    internal val _pageCountUpdates = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    internal var pendingTocFragment: String? = null
    internal var pendingCharOffsetJump: Int? = null

    internal var initialLocator: Locator? = null
    internal val _currentLocator = MutableStateFlow(Locator.Zero)

    interface PaginationListener {
        fun onPageChanged(locator: Locator) {}
        fun onPageLoaded() {}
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

    fun goToChapterPageOffset(chapterIndex: Int, pageOffset: Int, targetDisplayPageIndex: Int): Boolean {
        val c = ReadBookController
        val count = c.chapterCount
        if (chapterIndex !in 0 until count) return false
        val offset = pageOffset.coerceAtLeast(0)
        // The seek begins before either branch. Only the same-chapter branch settles and ends it
        // here.
        stablePageCountController.beginSeek(targetDisplayPageIndex)

        if (chapterIndex == c.durChapterIndex) {
            val cur = c.curChapter
            if (cur != null && cur.pageSize > 0) {
                // Out-of-range offsets are clamped to the last page. With 10 pages, offset 15 goes
                // to page 9.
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

    fun goToChapterProgression(chapterIndex: Int, progressionInChapter: Double): Boolean {
        val c = ReadBookController
        val count = c.chapterCount
        if (chapterIndex !in 0 until count) return false
        val clamped = progressionInChapter.coerceIn(0.0, 1.0)
        if (chapterIndex == c.durChapterIndex) {
            val cur = c.curChapter
            if (cur != null && cur.pageSize > 0) {
                // With 10 pages, 0.35 gives page 3. A value of 1.0 gives 10, which is clamped to
                // the last page, 9.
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

    fun goToHref(href: String, animated: Boolean): Boolean {
        fun decodeHref(value: String): String {
            // If decoding throws, the raw value is used, so matching falls back to the undecoded
            // text.
            return runCatching { Uri.decode(value) }.getOrDefault(value)
        }

        val c = ReadBookController
        val book = c.book ?: return false
        val (path, fragment) = splitCatalogHref(href)
        // A fragment is first resolved through the anchor table. If that does not give a location,
        // matching falls through to the path and fragment rules below.
        if (fragment.isNotEmpty()) {
            val anchorHref = "$path#$fragment"
            val resolution = AppState.instance.anchorTable()?.run {
                resolve(c.durChapterIndex, anchorHref, LinkType.Internal)
            }
            if (resolution is AnchorTable.Resolution.ResolvedLocation) {
                if (resolution.chapterIndex == c.durChapterIndex) {
                    // Uses page 0 when there is no current chapter.
                    c.moveToPage(c.curChapter?.getPageIndexByCharIndex(resolution.charOffset) ?: 0)
                } else {
                    // The char offset is recorded before the chapter opens.
                    pendingCharOffsetJump = resolution.charOffset
                    c.openChapter(resolution.chapterIndex, resolution.charOffset)
                }
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }

        // If allChapters is unset, the chapter list is loaded from the repository. A count of zero
        // or less gives an empty list, and the method returns false.
        val chapters = allChapters ?: AppState.instance.chapterRepository().let { repo ->
            c.book?.let { b ->
                val n = repo.countChapters(b.bookUrl)
                if (n <= 0) emptyList() else repo.loadChapters(b.bookUrl, 0, n)
            } ?: emptyList()
        }
        if (chapters.isEmpty()) return false

        val pathDecoded = decodeHref(path)
        // Virtual TXT chapter hrefs are matched by chapter number, not by path.
        val txtVirtual = fragment.startsWith("readium-txt-chapter-")
        var targetIdx = if (!txtVirtual) {
            chapters.indexOfFirst { ch -> decodeHref(ch.url.substringBefore("#")) == pathDecoded }
        } else {
            txtCatalogTargetListIndex(fragment, chapters.map { it.index }) ?: -1
        }
        // Loose match after trimming slashes, first hit wins. "OEBPS/ch1.xhtml" matches
        // "ch1.xhtml" because it contains "/ch1.xhtml".
        if (targetIdx < 0 && !txtVirtual) {
            val pathNorm = pathDecoded.trim().trim('/')
            targetIdx = chapters.indexOfFirst { ch ->
                val u = decodeHref(ch.url.substringBefore("#")).trim().trim('/')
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
        // An empty fragment is stored as null.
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

    fun goToPreviousChapter(animated: Boolean, toLast: Boolean): Boolean {
        val c = ReadBookController
        // Hidden empty chapters are skipped when choosing the chapter to go back to.
        val expectedIndex = previousVisibleChapterIndex(c.durChapterIndex, c.chapterCount, hiddenEmptyChapterIndices)
            ?: return false
        // Only moves when the loaded previous chapter is that expected one. Otherwise it returns
        // false without moving.
        if (c.prevChapter?.position != expectedIndex) return false
        val res = c.moveToPrevChapter(upContent = true, toLast = toLast)

        if (res) {
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
        }
        return res
    }

    fun goToTotalProgression(progression: Double): Boolean {
        val c = ReadBookController
        val count = c.chapterCount
        if (count <= 0) return false
        val clamped = progression.coerceIn(0.0, 1.0)
        // With 20 chapters, 0.5 opens chapter 10. A value of 1.0 gives 20, which is clamped to 19.
        val idx = ((count * clamped).toInt()).coerceIn(0, count - 1)
        c.openChapter(idx, 0)
        emitCurrentLocator()
        paginationListener?.onPageChanged(_currentLocator.value)
        return true
    }

    // ═══════════════════════════════════════════════════════════════════════════════════════
    // TTS: viewport checks
    // ═══════════════════════════════════════════════════════════════════════════════════════

    private var lastVisibleState: Boolean? = null

    override suspend fun isLocatorVisible(locator: Locator): Boolean {
        val current = _currentLocator.value
        val c = ReadBookController
        val tc = c.curChapter
        val targetPosition = locator.text.e()
        val sameHref = locator.href == current.href

        // A locator with a different href still counts when it falls inside the current chapter.
        if (!sameHref && (tc == null || !isLocatorInCurrentChapter(locator, tc))) return false

        if (isTxtBook) {
            // For TXT books, position is taken as a 1-based chapter number. A missing position
            // gives -1, which skips this check.
            val chapterIdx = (locator.locations.position ?: 0) - 1
            if (chapterIdx >= 0 && chapterIdx != c.durChapterIndex) return false
        }

        // With no chapter or no pages, the locator is reported visible.
        val tc2 = tc ?: return true
        if (tc2.pageSize <= 0) return true
        val chapterPosition = resolveLocatorChapterPosition(
            tc2.content,
            locator.text.d(),
            targetPosition,
            locator.text.c(),
            locator.locations.g()
        )
        // A position that cannot be resolved is also reported visible.
        if (chapterPosition < 0) return true

        val durPageIdx = c.durPageIndex.coerceIn(0, tc2.pages.lastIndex)
        val page = tc2.pages[durPageIdx]
        val pageStart = page.chapterPosition
        // pageEnd is exclusive.
        val pageEnd = page.chapterPosition + page.charSize
        val targetPageIndex = tc2.getPageIndexByCharIndex(chapterPosition)

        // Line-level geometry is used only with AnimatedPageDelegate. Otherwise visibility is the
        // current page's char range.
        val lineGeometry = (readView?.pageDelegate as? AnimatedPageDelegate)
            ?.let { readView?.curPage?.contentTextView }
            ?.lineViewport(targetPageIndex - durPageIdx, chapterPosition)
        val inLineRange = lineGeometry?.isLineVisible ?: (chapterPosition in pageStart until pageEnd)

        // Logs only when visibility flips, not on every call.
        if (lastVisibleState != inLineRange) {
            Log.d(
                "TTS_DEBUG",
                "isLocatorVisible CHANGED: visible=${lastVisibleState}->${inLineRange}, chapterPos=$chapterPosition, durPageIdx=$durPageIdx, targetPageIdx=$targetPageIndex, viewport=$lineGeometry, pageRange=[$pageStart,$pageEnd), contentLen=${tc2.content.length}, text=${locator.text.e()?.take(15)}"
            )
            lastVisibleState = inLineRange
        }
        return inLineRange
    }

    // Page mode 3 is the scroll mode.
    fun isScrollMode(): Boolean = ColorPalette.instance.pageMode() == 3

    fun mayPersistCurrentProgress(locator: Locator): Boolean {
        return NativeProgressPersistencePolicy.hasPrecisePosition(
            isTxtBook,
            locator.locations.e()
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val v = view ?: return
        val w = v.width
        val h = v.height
        if (w > 0 && h > 0) {
            ChapterProvider.setViewSize(w, h)
            val c = ReadBookController
            // All three cached chapters were paginated for the old size, so their layouts are
            // cancelled before the refresh.
            c.curChapter?.cancelLayout()
            c.prevChapter?.cancelLayout()
            c.nextChapter?.cancelLayout()
            c.callback?.refreshPages()
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialLocator = arguments?.getParcelable(ARG_LOCATOR)
        bookFilePath = arguments?.getString(ARG_BOOK_FILE_PATH)
        // Seeds the current locator so collectors see the initial position before any page is
        // shown.
        initialLocator?.let {
            _currentLocator.value = it
        }
        Log.d(
            "NativeBoot",
            "NativeNavigatorFragment.onCreate bookFilePath=${bookFilePath} initLocator=${initialLocator?.href} " +
                "args=${arguments?.keySet()}"
        )
    }

    companion object {
        private const val ARG_LOCATOR = "native_initial_locator"
        private const val ARG_BOOK_FILE_PATH = "native_book_file_path"

        /** Strip `#fragment` before path matching. */
        internal fun splitCatalogHref(href: String): Pair<String, String> {
            // Splits on the last '#': "a#b#c" gives ("a#b", "c").
            val hash = href.lastIndexOf('#')
            if (hash < 0) return href to ""
            return href.substring(0, hash) to href.substring(hash + 1)
        }

        /** Map `readium-txt-chapter-N` to list position: exact [chapterPositions] match, else N, else (oneBased) N-1. */
        internal fun txtCatalogTargetListIndex(fragment: String, chapterPositions: List<Int>): Int? {
            if (!TxtChapterHref.isTxtChapterHref(fragment)) return null
            val chapterNumber = TxtChapterHref.parseChapterNumber(fragment) ?: return null
            val n = chapterPositions.size
            if (n <= 0) return null
            // An exact match against the chapter positions comes first. With positions [10, 11,
            // 12], N = 11 gives index 1.
            val listIdx = chapterPositions.indexOfFirst { it == chapterNumber }
            if (listIdx >= 0) return listIdx
            // Otherwise N is tried as a zero-based index, and this takes precedence over the
            // one-based reading. With the same list, N = 1 gives 1.
            if (chapterNumber in 0..<n) return chapterNumber
            val oneBased = chapterNumber - 1
            // Last, N is read as one-based. With the same list, N = 3 gives 2, and anything
            // outside the list gives null.
            if (oneBased in 0..<n) return oneBased
            return null
        }
    }
}
