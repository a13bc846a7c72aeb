package com.solviria.reader.nativ.navigator

import android.os.Bundle
import androidx.fragment.app.FragmentFactory
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.link.LinkType
import java.net.URLDecoder
import kotlin.math.roundToInt
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.MutableStateFlow
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import app.readbook.ReadBookController
import readconfig.ClickToPageSettings
import readconfig.ColorPalette

class NativeNavigatorFragment : NavigatorFragment(), OverflowableNavigator, DecorableNavigator {

    fun setPaginationListener(paginationListener: PaginationListener?) {
        this.paginationListener = paginationListener
    }

    interface PaginationListener {
        fun onPageLoaded() {}
        fun onPageChanged(locator: Locator) {}
    }

    enum class FootnoteForceMode { AUTO, ALWAYS_POPUP, ALWAYS_JUMP }

    fun setOnUserTouchStateChanged(onUserTouchStateChanged: ((Boolean) -> Unit)?) {
        this.onUserTouchStateChanged = onUserTouchStateChanged
    }

    fun setOnUserVerticalScroll(onUserVerticalScroll: (() -> Unit)?) {
        this.onUserVerticalScroll = onUserVerticalScroll
    }

    fun setOneHandedModeSupported(enabled: Boolean) {
        // The shared setting is written even when the local flag already matches.
        ClickToPageSettings.oneHandedMode = enabled
        if (oneHandedModeSupported == enabled) return
        oneHandedModeSupported = enabled
        _overflow.value = currentOverflow()
    }

    fun setPageAnimation(mode: String) {
        // An unrecognised name returns here and leaves the current animation unchanged.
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

    fun setPageAnimation(mode: PageAnimation) {
        // These codes are what ColorPalette.pageAnim stores. SCROLL must stay 3, because
        // setScrollMode compares against that literal.
        val newMode = when (mode) {
            PageAnimation.COVER -> 0
            PageAnimation.SLIDE -> 1
            PageAnimation.SIMULATION -> 2
            PageAnimation.SCROLL -> 3
            PageAnimation.NO_ANIM -> 4
        }
        ColorPalette.pageAnim = newMode
        _overflow.value = currentOverflow()
        ReadBookController.callback?.refreshContent()
    }

    fun setPageMargin(dp: Int) {
        // One value sets both margins. The refresh runs only if either margin differs.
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

    fun setScrollMode(scroll: Boolean) {
        if (scroll) {
            // Only a non-scroll mode is remembered. Entering scroll twice therefore cannot
            // overwrite the mode to restore with 3.
            if (ColorPalette.pageAnim != 3) {
                lastHorizontalPageAnim = ColorPalette.pageAnim
            }
            ColorPalette.pageAnim = 3 // SCROLL
        } else {
            // Without an earlier switch to scroll, this restores the mode read when the fragment
            // was created.
            ColorPalette.pageAnim = lastHorizontalPageAnim
        }
        _overflow.value = currentOverflow()
        ReadBookController.callback?.refreshContent()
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

    override fun go(link: Link, animated: Boolean): Boolean =
        goToHref(link.href.toString(), animated)

    /**
     * 当前书籍的总页数估计值。
     */
    fun totalPagesEstimated(): Int = stablePageCountController.totalPages()

    enum class PageAnimation { COVER, SLIDE, SIMULATION, SCROLL, NO_ANIM }

    companion object {

        @JvmStatic
        var activeReadView: ReadView? = null

        @JvmStatic
        var activeSelectionController: NativeSelectionController? = null

        fun newInstance(
            publication: Publication,
            initialLocator: Locator?,
            bookFilePath: String? = null,
        ): NativeNavigatorFragment {
            return NativeNavigatorFragment(publication).apply {
                arguments = Bundle().apply {
                    // Null arguments are left out of the bundle rather than stored.
                    if (initialLocator != null) {
                        putParcelable("native_initial_locator", initialLocator)
                    }
                    if (bookFilePath != null) {
                        putString("native_book_file_path", bookFilePath)
                    }
                }
            }
        }

        internal fun splitCatalogHref(href: String): Pair<String, String> {
            // Decoding happens before splitting, so an encoded "%23" also splits. A decode failure
            // keeps the raw href.
            val decoded = runCatching {
                URLDecoder.decode(href, "UTF-8")
            }.getOrDefault(href)
            // With no '#', the fragment is the empty string.
            return decoded.substringBefore("#") to decoded.substringAfter("#", "")
        }

        // 有高亮文本或 CFI 片段时不生成目录 href；否则取首个非空片段拼到 href 上。
        internal fun catalogHref(href: String, fragments: List<String>, highlight: String?): String? {
            if (!highlight.isNullOrEmpty()) return null
            if (fragments.any { it.startsWith("epubcfi(") }) return null
            val anchor = fragments.firstOrNull { !it.isBlank() } ?: return null
            if (href.isBlank() || href == "placeholder") return null
            // An href that already carries a fragment is returned unchanged, without the anchor.
            return if ('#' in href) href else "$href#$anchor"
        }

        internal fun txtCatalogTargetListIndex(
            fragment: String,
            chapterIndices: List<Int>,
        ): Int? {
            val globalIndex = txtFragmentChapterIndex(fragment) ?: return null
            // Converts a global chapter number into its position in this list. Null if the chapter
            // is not listed.
            val listIndex = chapterIndices.indexOf(globalIndex)
            return if (listIndex >= 0) listIndex else null
        }

        internal fun resolveFootnotePopupDispatch(
            linkType: LinkType,
            forceMode: FootnoteForceMode,
            tableWouldHit: Boolean,
            inlineFootnoteHtml: String?,
            hrefIsShared: Boolean = false,
        ): FootnotePopupDispatch {
            if (linkType != LinkType.FootnotePopup) return FootnotePopupDispatch.DEFAULT
            if (forceMode == FootnoteForceMode.ALWAYS_JUMP) return FootnotePopupDispatch.DEFAULT
            // A shared href with inline HTML takes precedence over a table hit. Otherwise a table
            // hit wins over inline HTML. AUTO and ALWAYS_POPUP are treated the same here.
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

        internal fun initialNativeChapterIndex(
            explicitChapterIndex: Int?,
            locatorHref: String,
        ): Int? = explicitChapterIndex ?: txtFragmentChapterIndex(locatorHref)

        internal fun initialChapterPosition(
            precisePosition: Int?,
            progression: Double,
            hasTextHighlight: Boolean,
            locatedHighlightPosition: Int?
        ): Int? = when {
            // The precise position wins first, then a located highlight; a negative highlight
            // position counts as not found. Progression exactly 0 means the chapter start.
            // Anything else gives null.
            precisePosition != null -> precisePosition
            hasTextHighlight -> locatedHighlightPosition?.takeIf { it >= 0 }
            progression == 0.0 -> 0
            else -> null
        }

        /**
         * Locator positions are 1-based, so position 3 matches chapter index 2. Null and 0 never
         * match.
         */
        internal fun locatorPositionMatchesChapter(locatorPosition: Int?, chapterIndex: Int): Boolean =
            locatorPosition != null && locatorPosition > 0 && locatorPosition - 1 == chapterIndex

        internal fun txtFragmentChapterIndex(hrefOrFragment: String): Int? {
            // With no '#', the whole string is used, so both a full href and a bare fragment work.
            // "readium-txt-chapter-12" gives 12. A non-numeric suffix gives null.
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
            fun decodeHref(href: String): String {
                val path = href.substringBefore("#")
                // A malformed escape keeps the undecoded path instead of failing.
                return runCatching {
                    URLDecoder.decode(path, "UTF-8")
                }.getOrElse { path }
            }

            if (rawHref.isBlank() || rawHref == "placeholder") return emptyList()

            val exactHref = decodeHref(rawHref)
            val relativeHref = exactHref.trim().trimEnd('/')
            // One href may match several chapters. Matches in either direction, so
            // "Text/ch1.xhtml" matches "OEBPS/Text/ch1.xhtml" and the reverse. Trailing slashes
            // and the fragment are ignored.
            return chapterHrefs.indices.filter { i ->
                val decoded = decodeHref(chapterHrefs[i])
                val rel = decoded.trim().trimEnd('/')
                decoded == exactHref ||
                    rel == relativeHref ||
                    decoded.contains("/$relativeHref") ||
                    relativeHref.contains("/$rel")
            }
        }

        internal fun nativePageLocatorTarget(
            otherLocations: Map<String, Any?>,
            chapterCount: Int,
        ): Pair<Int, Int>? {
            // The native keys win over the generic ones. A non-numeric value counts as absent, and
            // fractional numbers are truncated.
            val chapterIndex =
                (otherLocations["nativeChapterIndex"] as? Number)?.toInt()
                    ?: (otherLocations["chapterIndex"] as? Number)?.toInt()
                    ?: return null
            val startPos =
                (otherLocations["nativeChapterStartPos"] as? Number)?.toInt()
                    ?: (otherLocations["charOffsetInChapter"] as? Number)?.toInt()
                    ?: return null
            // Returns null when the chapter is outside 0 until chapterCount or the offset is
            // negative.
            return (chapterIndex to startPos).takeIf { (index, pos) ->
                index in 0..<chapterCount && pos >= 0
            }
        }

        /**
         * Maps chapter and page to 0..1 over the whole book, with every chapter weighted equally.
         * Example: chapter 2 of 5, page 3 of 10 gives (2 + 0.3) / 5 = 0.46.
         */
        internal fun nativeTotalProgression(
            chapterIndex: Int,
            chapterCount: Int,
            pageIndex: Int,
            pageCount: Int,
        ): Double {
            // Zero or negative counts are raised to 1, so the divisions below never divide by
            // zero.
            val totalChapters = chapterCount.coerceAtLeast(1)
            val safeChapter = chapterIndex.coerceIn(0, totalChapters - 1)
            val totalPages = pageCount.coerceAtLeast(1)
            val safePage = pageIndex.coerceIn(0, totalPages - 1)
            // Without this, the last page of the last chapter would stop below 1.0, e.g. (4 + 0.9)
            // / 5 = 0.98 for 5 chapters of 10 pages.
            if (safeChapter == totalChapters - 1 && safePage == totalPages - 1) return 1.0
            val pageRatio = safePage.toDouble() / totalPages.toDouble()
            return (safeChapter + pageRatio) / totalChapters.toDouble()
        }

        internal fun estimatedRestoredChapterPageCount(
            restoredPageIndex: Int,
            savedProgression: Double,
            loadedPageCount: Int,
        ): Int {
            val minPageCount = loadedPageCount.coerceAtLeast(1)
            if (restoredPageIndex <= 0 || savedProgression <= 0.0 || savedProgression >= 1.0) {
                return minPageCount
            }
            // Scales the restored page back up by the saved fraction. Example: page 6 at
            // progression 0.25 gives 24 pages. The guard above rules out dividing by zero and
            // fractions of 1 or more.
            val estimated = (restoredPageIndex / savedProgression).roundToInt()
            // Never reports fewer pages than are already loaded, and never fewer than 1.
            return estimated.coerceAtLeast(minPageCount)
        }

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

    private var bookFilePath: String? = null
    internal var initialLocator: Locator? = null
    private var onUserTouchStateChanged: ((Boolean) -> Unit)? = null
    private var onUserVerticalScroll: (() -> Unit)? = null
    private var oneHandedModeSupported = false
    private var lastHorizontalPageAnim = ColorPalette.pageAnim
    private var paginationListener: PaginationListener? = null
    internal val stablePageCountController = StablePageCountController()
    /**
     * Declared after the fields above, so their initial values are already set when
     * currentOverflow runs.
     */
    private val _overflow = MutableStateFlow(currentOverflow())
}
