package com.solviria.reader.nativ.navigator

import android.util.Log
import android.view.View
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.search.NativeSearchService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import readbook.ReadBook

class NativeNavigatorFragment : NavigatorFragment(), h_2, org.readium.r2.navigator.a_2 {

    var listener: Listener? = null
    var locatorCodec: NativeLocatorCodec? = null
    var menuExpandedProvider: (() -> Boolean)? = null
    var nativeSearchService: NativeSearchService? = null
    var onMenuToggleRequested: (() -> Unit)? = null
    var onUserTouchStateChanged: ((Boolean) -> Unit)? = null
    var onUserVerticalScroll: (() -> Unit)? = null
    var paginationListener: PaginationListener? = null
    private var pendingCharOffsetJump: Int? = null
    private var pendingHighlightJumpLocator: Locator? = null
    private var readView: ReadView? = null
    var footnoteForceMode: FootnoteForceMode = FootnoteForceMode.AUTO
    val selectionAdapter: NativeSelectionAdapter
    private val _currentLocator: MutableStateFlow<Locator>
    override val currentLocator: StateFlow<Locator>
    var nativeTableOfContents: List<Link>
    val pageCountUpdates: kotlinx.coroutines.flow.r_2<Unit>
    override val overflow: StateFlow<h_2.c_2>

    enum class FootnoteForceMode { AUTO, ALWAYS_POPUP, ALWAYS_JUMP }

    /**
     * Both callbacks have empty defaults, so implementers override only what they use.
     */
    interface PaginationListener {
        fun onPageChanged(locator: Locator) {}
        fun onPageLoaded() {}
    }

    /**
     * Returns a locator for the start of the current page, or _currentLocator when there is no
     * chapter, no pages, no codec, or encode returns null.
     */
    override suspend fun firstVisibleElementLocator(): Locator {
        val chapter = ReadBook.curTextChapter
        if (chapter == null) {
            Log.d("NativeTTS", "firstVisibleElementLocator: curTextChapter=null, returning _currentLocator")
            return _currentLocator.value
        }
        if (chapter.pageSize <= 0) {
            Log.d("NativeTTS", "firstVisibleElementLocator: pageSize<=0, returning _currentLocator")
            return _currentLocator.value
        }
        // Clamped so a stale durPageIndex still selects an existing page.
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
            // Scroll mode prefers the read-aloud position, but only when its chapter is loaded;
            // getChapterAt takes an offset from durChapterIndex, not an absolute index.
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
        // An incompletely laid-out chapter falls back to _currentLocator, so page and line
        // positions are used only after layout finishes.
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
        // Without a read-aloud line, the first non-title line of the page is used, so a heading is
        // never the start.
        val line = readingChapterPos?.second ?: page.lines.firstOrNull { !it.isTitle }
        val chapterPos = line?.chapterPosition ?: page.chapterPosition
        val chapterContent = chapter.content
        val chapterContentLength = chapterContent.length
        // A located sentence wins; the encoded or current locator below is only built when
        // createSentenceLocator returns null.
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
        val before = if (chapterPos > 0) {
            // Up to 50 characters before the position; at chapterPos 30 this is substring(0, 30).
            chapterContent.substring((chapterPos - 50).coerceAtLeast(0), chapterPos)
        } else {
            ""
        }
        // The line's own length is used, or 100 characters when no line was found, clipped at the
        // chapter end.
        val highlight = chapterContent.substring(
            chapterPos,
            (chapterPos + (line?.charSize ?: 100)).coerceAtMost(chapterContentLength)
        )
        // Share of the chapter before the position, e.g. 250 of 1000 characters gives 0.25; empty
        // content gives 0.0.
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
        // Without a usable codec, the current locator keeps its href but takes the computed
        // progression and text.
        val fallback = _currentLocator.value.copy(
            locations = _currentLocator.value.locations.copy(progression = progression),
            text = Locator.Text(before = before, highlight = highlight)
        )
        Log.d("NativeTTS", "firstVisibleFullySentenceLocator: fallback result=${fallback.toJSON()}")
        return fallback
    }

    /**
     * Before readView exists this is the fragment's root view; requireView throws if the view is
     * not created.
     */
    override val publicationView: View
        get() = readView ?: requireView()

    /**
     * Handlers run in a fixed order (catalog href, codec, native page target, persisted highlight,
     * char offset, CFI highlight, href with highlight or progression, then current-chapter
     * progression); the first match returns.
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
                // An adjacent target is tried with the page-turn animation first; otherwise the
                // jump happens without it.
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
                    val chapter = ReadBook.curTextChapter
                    val pageIndex = chapter?.getPageIndexByCharIndex(targetPos) ?: 0
                    Log.d("TTS_AUTO_TURN", "Navigator.go \u2192 skipToPage($pageIndex) chapterPos=$targetPos")
                    ReadBook.skipToPage(pageIndex)
                }
                // The listener is called after emitCurrentLocator and reads _currentLocator.value
                // at that point.
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }
        // Tried only when the codec is absent or cannot decode the locator.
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
                val chapter = ReadBook.curTextChapter
                ReadBook.skipToPage(chapter?.getPageIndexByCharIndex(target.second) ?: 0)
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
        // The chapterIndex/charOffsetInChapter pair is honored only when there is no highlight
        // text and no epubcfi fragment.
        if (locator.text.highlight.isNullOrEmpty() && !hasEpubCfi && goChapterIndex != null && goCharOffset != null) {
            val targetChapter = goChapterIndex.toInt()
            val targetOffset = goCharOffset.toInt()
            // An out-of-range chapter index skips this branch and the later handlers are tried
            // instead.
            if (targetChapter in 0 until ReadBook.chapterCount) {
                if (targetChapter != ReadBook.durChapterIndex) {
                    // Opening another chapter yields no page index here, so the offset is also
                    // kept in pendingCharOffsetJump.
                    pendingCharOffsetJump = targetOffset
                    ReadBook.openChapter(targetChapter, targetOffset)
                } else {
                    val chapter = ReadBook.curTextChapter
                    ReadBook.skipToPage(chapter?.getPageIndexByCharIndex(targetOffset) ?: 0)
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
                    pendingHighlightJumpLocator = locator
                    ReadBook.openChapter(cfiHighlightChapterIndex, 0)
                } else {
                    val chapter = ReadBook.curTextChapter
                    if (chapter != null && chapter.pageSize > 0) {
                        val highlightPos = locateHighlightInChapter(
                            content = chapter.content,
                            locator = locator,
                            expectedChapterIndex = chapter.position
                        )
                        if (highlightPos >= 0) {
                            val pageIndex = chapter.getPageIndexByCharIndex(highlightPos)
                            ReadBook.skipToPage(pageIndex)
                        }
                    }
                }
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
                return true
            }
        }
        // A blank href or the literal "placeholder" carries no chapter, so progression applies to
        // the current chapter.
        val isPureProgressionLocator = targetHref.isBlank() || targetHref == "placeholder"
        if (!isPureProgressionLocator) {
            val targetIndex = resolveChapterIndexFromLocator(locator)
            if (targetIndex != null) {
                if (!locator.text.highlight.isNullOrEmpty()) {
                    if (targetIndex != ReadBook.durChapterIndex) {
                        val diff = targetIndex - ReadBook.durChapterIndex
                        // Only the previous and next chapters are looked up here; any other
                        // distance searches empty content.
                        val cacheTextChapter = when (diff) {
                            -1 -> ReadBook.getPrevChapter()
                            1 -> ReadBook.getNextChapter()
                            else -> null
                        }
                        val cacheContent = cacheTextChapter?.content ?: ""
                        val cachePos = cacheTextChapter?.position
                        val cachedHighlightPos = locateHighlightInChapter(
                            content = cacheContent,
                            locator = locator,
                            expectedChapterIndex = cachePos
                        )
                        // The animated turn is tried only when the highlight was found in the
                        // adjacent chapter; && stops it running with a negative position.
                        if (cachedHighlightPos >= 0 && turnToAdjacentLocatorWithCurrentAnimation(
                                targetChapterIndex = targetIndex,
                                targetChapterPos = cachedHighlightPos,
                                animated = animated
                            )
                        ) {
                            return true
                        }
                        // The locator is kept in pendingHighlightJumpLocator, and a negative
                        // search result opens the chapter at its start instead.
                        pendingHighlightJumpLocator = locator
                        ReadBook.openChapter(targetIndex, cachedHighlightPos.coerceAtLeast(0))
                    } else {
                        val chapter = ReadBook.curTextChapter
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
                                ReadBook.skipToPage(pageIndex)
                            } else {
                                Log.w(
                                    "TTS_AUTO_TURN",
                                    "Navigator.go highlight exact position unavailable in chapter=$targetIndex"
                                )
                                // An unlocatable highlight in the current chapter returns false,
                                // while a missing or empty current chapter falls through and still
                                // returns true.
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
        val chapter = ReadBook.curTextChapter ?: return false
        val progression = locator.locations.progression ?: 0.0
        // Maps progression onto the current chapter's pages, e.g. 0.5 with 10 pages gives page 5
        // and 1.0 gives 10, clamped to 9; a pageSize of 0 is treated as 1 page, so page 0.
        val pageIndex = (progression * chapter.pageSize.coerceAtLeast(1)).toInt().coerceIn(0, chapter.pageSize.coerceAtLeast(1) - 1)
        if (turnToAdjacentPageWithCurrentAnimation(
                targetChapterIndex = ReadBook.durChapterIndex,
                targetPageIndex = pageIndex,
                animated = animated
            )
        ) {
            return true
        }
        ReadBook.skipToPage(pageIndex)
        emitCurrentLocator()
        paginationListener?.onPageChanged(_currentLocator.value)
        return true
    }

    override fun goBackward(animated: Boolean): Boolean {
        // The animated turn is used only when animation is requested; otherwise, or if it fails,
        // the page moves directly.
        if (animated && turnPageWithCurrentAnimation(forward = false)) {
            return true
        }
        val moved = ReadBook.movePrevPage()
        // The locator is emitted and listeners are called only when the page actually moved.
        if (moved) {
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
        }
        return moved
    }
}
