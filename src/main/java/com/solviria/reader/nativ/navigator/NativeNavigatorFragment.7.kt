package com.solviria.reader.nativ.navigator

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log
import app.readbook.ReadBookController
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.link.LinkType
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.jsoup.nodes.TextNode
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.tokenizer.TextUnit
import tokenizer.SentenceTokenizer
import pagedelegate.AnimatedPageDelegate
import readconfig.ColorPalette
import readconfig.HeaderFooterSettings
import chapterdoc.ChapterDocumentLoader
import input.InputListener
import anchor.AnchorTable

class NativeNavigatorFragment : NavigatorFragment(), h_2, a_2 {

    var listener: Listener? = null

    // 绑定的原生阅读视图
    var readView: ReadView? = null

    private var paginationListener: PaginationListener? = null

    // 当前书籍数据
    var currentBook: Book? = null
    var allChapters: List<BookChapter>? = null
    private var locatorCodec: NativeLocatorCodec? = null
    private var footnoteForceMode: FootnoteForceMode = FootnoteForceMode.AUTO

    // 当前位置 Flow
    private lateinit var _currentLocator: MutableStateFlow<Locator>

    private lateinit var stablePageCountController: StablePageCountController
    private lateinit var _pageCountUpdates: MutableSharedFlow<Unit>
    private lateinit var inputListeners: MutableList<InputListener>

    enum class FootnoteForceMode { AUTO, ALWAYS_POPUP, ALWAYS_JUMP }

    /**
     * 尝试用当前翻页动画跳到前一章、本章或后一章中的位置；
     * 目标在本章且位于当前页起的三页内时，先交给动画委托原地处理。
     */
    private fun turnToAdjacentLocatorWithCurrentAnimation(
        targetChapterIndex: Int,
        targetChapterPos: Int,
        animated: Boolean
    ): Boolean {
        // A request without animation is never handled here.
        if (!animated) return false
        val currentChapterIndex = ReadBookController.durChapterIndex
        val currentPageIndex = ReadBookController.durPageIndex
        // Only the previous, current and next chapters are held by the controller, so any farther
        // target returns false.
        val targetChapter = when (targetChapterIndex - currentChapterIndex) {
            -1 -> ReadBookController.prevChapter
            0 -> ReadBookController.curChapter
            1 -> ReadBookController.nextChapter
            else -> null
        } ?: return false
        // A negative current page index, or a target chapter with no pages, means there is nothing
        // laid out to animate across.
        if (currentPageIndex < 0 || targetChapter.pageSize <= 0) return false

        val targetPageIndex = targetChapter.getPageIndexByCharIndex(targetChapterPos)
        val readView = readView
        val pageDelegate = readView?.pageDelegate as? AnimatedPageDelegate
        if (targetChapterIndex == currentChapterIndex) {
            val relativeDirection = targetPageIndex - currentPageIndex
            // Only the current page or up to two pages ahead are handed to the delegate. Backward
            // targets and farther targets fall through to a single page turn.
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
        // This fallback is also used when the target is in the previous or next chapter.
        return turnToAdjacentPageWithCurrentAnimation(
            targetChapterIndex = targetChapterIndex,
            targetPageIndex = targetPageIndex,
            animated = animated
        )
    }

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
        // A resolved turn is carried out one page at a time; NONE reports that the turn was not
        // handled.
        return when (turn) {
            AdjacentPageTurn.FORWARD -> turnPageWithCurrentAnimation(forward = true)
            AdjacentPageTurn.BACKWARD -> turnPageWithCurrentAnimation(forward = false)
            AdjacentPageTurn.NONE -> false
        }
    }

    private fun uniqueChapterIndexFromHref(locator: Locator): Int? {
        val chapters = allChapters ?: return null
        // The fragment is removed before matching. singleOrNull gives null when several chapters
        // share the same file, so ambiguous hrefs are not guessed.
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
        val textChanged = ColorPalette.textColor != textColor
        val linkChanged = ColorPalette.linkColor != linkColor
        val contentChanged = textChanged || linkChanged
        val headerFooterChanged = HeaderFooterSettings.textColor != headerFooterTextColor
        // Backgrounds are compared by reference, so a new Drawable instance counts as changed even
        // if it draws the same thing.
        val backgroundChanged = ColorPalette.background !== background
        val backgroundRenderChanged = backgroundChanged ||
            ColorPalette.backgroundBlurRadius != backgroundBlurRadius.coerceAtLeast(0f)

        ColorPalette.textColor = textColor
        ColorPalette.linkColor = linkColor
        ColorPalette.bgColor = bgColor
        ColorPalette.background = background
        HeaderFooterSettings.textColor = headerFooterTextColor
        ColorPalette.backgroundTintAlphaPercent =
            (backgroundTintAlpha.coerceIn(0f, 1f) * 100).toInt()
        ColorPalette.backgroundBlurRadius = backgroundBlurRadius.coerceAtLeast(0f)

        // The palette and header settings are stored even when no view is bound; only the redraw
        // is skipped.
        val readView = readView ?: return
        readView.apply {
            if (backgroundRenderChanged) {
                refreshBackground()
            } else {
                invalidateViews()
            }
            // A link colour change alone skips the reload or repaint, but it still goes through
            // the page reset below.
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
        // Listeners are signalled only when cancelling actually changed the stable counts.
        if (stablePageCountController.cancelInteraction()) {
            _pageCountUpdates.tryEmit(Unit)
        }
    }

    fun chapterPageCount(chapterIndex: Int): Int =
        stablePageCountController.chapterPageCount(chapterIndex)

    /**
     * An unknown index or missing title gives an empty string.
     */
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
        // Sentence text can only come from curChapter. If the reader moved to another chapter
        // after the selection, positions would point into the wrong text.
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

        // Content is known to be non-empty here, so lastIndex is at least 0. Out-of-range
        // positions snap to the first or last character.
        val safePos = chapterPosition.coerceIn(0, content.lastIndex)
        val sentence = SentenceTokenizer(TextUnit.Sentence, language)
            .tokenize(content)
            .firstOrNull { safePos in it.first..it.last }
            ?: return null
        val textContext = resolveSentenceTextContext(
            content = content,
            sentenceRange = sentence,
            chapterPosition = safePos,
            selectionLength = selectionLength
        ) ?: return null
        // Without a codec, the current locator is used as the base and its href is kept.
        val baseLocator = locatorCodec?.encode(chapterIndex, textContext.sentenceStartInChapter)
            ?: _currentLocator.value

        // For example, a sentence starting at 250 in 1000 characters gives progression 0.25.
        val progression = textContext.sentenceStartInChapter.toDouble() / content.length
        // Up to 50 characters of context are taken on each side, cut off at the chapter bounds.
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

    @Suppress("ReturnCount")
    fun currentChapterPageMetrics(chapterIndex: Int): Pair<Int, Int> {
        if (chapterIndex != ReadBookController.durChapterIndex) {
            val totalPages = chapterPageCount(chapterIndex).coerceAtLeast(1)
            // Chapters other than the displayed one always report page 1 of their cached total.
            return 1 to totalPages
        }
        val chapter = ReadBookController.curChapter

        val totalPages =
            if (chapter?.isCompleted == true) {
                chapter.pageSize.coerceAtLeast(1)
            } else {
                // While the chapter is still paginating, the cached count can be lower than the
                // pages already laid out, so the larger of the two is used.
                chapterPageCount(chapterIndex).coerceAtLeast(
                    chapter?.pageSize ?: 1
                )
            }
        val pageIndex =
            ReadBookController.durPageIndex.coerceIn(0, totalPages - 1)
        // Both the page and the total are 1-based, for example (3, 12).
        return pageIndex + 1 to totalPages
    }

    fun dispatchLinkClick(
        anchorTable: AnchorTable?,
        linkType: LinkType,
        rawHref: String,
        fromChapter: Int,
        anchorRect: Rect
    ) {
        // External links skip both the anchor table and the force mode.
        if (linkType == LinkType.External) {
            listener?.onExternalLink(rawHref)
            return
        }

        // The force mode only swaps between the two footnote types. Every other link type passes
        // through unchanged.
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
        // This check runs before the null check, so an unresolved internal link can still be
        // opened through the raw href.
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
            is AnchorTable.Target.Footnote -> {
                val footnote = FootnoteContent(
                    title = target.content.title,
                    href = target.content.href,
                    html = target.content.text
                )
                listener?.onFootnoteActivated(footnote, anchorRect)
            }
            is AnchorTable.Target.ChapterJump -> {
                // The origin is captured before moving, so the listener receives where the jump
                // started.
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
                // The locator is emitted first, so the pagination listener receives the post-jump
                // position.
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
            }
            is AnchorTable.Target.ResolvedLocation -> {
                openResolvedPosition(
                    target.chapterIndex,
                    target.chapterPos
                )
                emitCurrentLocator()
                paginationListener?.onPageChanged(_currentLocator.value)
            }
            is AnchorTable.Target.External ->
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
        // position holds the chapter index plus one, as written by createSentenceContextAt. A
        // missing or zero position falls back to chapter 0.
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
            // For chapters not on screen, the page is estimated from progression. For example, 0.5
            // of 10 pages gives page 5. Progression 1.0 gives 10, which is clamped to the last
            // page, 9.
            val progression = locator.locations.progression?.coerceIn(0.0, 1.0) ?: 0.0
            (progression * totalPages).toInt().coerceIn(0, totalPages - 1)
        }

        // The chapter-local page is turned into a global page index through the stable page-count
        // controller.
        return stablePageCountController.displayPageIndex(
            chapterIndex = chapterIndex,
            localPageIndex = pageIndex,
            chapterPageCount = totalPages,
            isPaginationComplete = isPaginationComplete
        )
    }

    fun findParagraphStartByElementStep(
        chapterIndex: Int,
        elementOnlyStep: Int
    ): Int {
        // Steps of 0 or less are rejected at once.
        if (elementOnlyStep <= 0) return -1
        val book = currentBook ?: return -1
        val chapters = allChapters ?: return -1
        val chapter = chapters.getOrNull(chapterIndex) ?: return -1
        val body = ChapterDocumentLoader
            .loadDocument(book, chapter) ?: return -1
        val buildResult = ChapterDocumentLoader
            .loadBuildResult(book, chapter) ?: return -1
        val manifest = buildResult.paragraphSourceTable ?: return -1

        // The source chapter comes from the first index listed in the manifest, not from
        // chapterIndex. chapterIndex is used only when the manifest lists no chapters.
        val sourceChapterIndex =
            manifest.allChapterIndices().firstOrNull() ?: chapterIndex
        val entries = manifest.entriesForChapter(sourceChapterIndex)
            ?: return -1

        // 按 jsoup 子节点计算步骤：元素步骤 = 2 * (元素序号 + 1 + 之前的文本节点数)
        val targetBlockIdx = (elementOnlyStep / 2) - 1
        var blockIdx = 0
        var textOffset = 0
        var domStep = -1

        // Each element step counts as two, and the text nodes before the target element add to its
        // position. For example, elementOnlyStep 6 gives targetBlockIdx 2; with two text nodes
        // before the third element, domStep is (2 + 2 + 1) * 2 = 10. An odd step rounds down, so 7
        // behaves like 6. A step of 1 gives index -1, which no element matches, so the result is
        // -1.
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

        // The paragraph is found by comparing the entry's first DOM step only. If no entry starts
        // at domStep, the result is -1.
        return entries.firstOrNull { entry ->
            entry.domStepSequence.firstOrNull() == domStep
        }?.paragraphStartPosInChapter ?: -1
    }

    interface PaginationListener {
        /** 页面加载完成时触发 */
        fun onPageLoaded() {}

        /** 页面位置变化后触发，带上当前位置 */
        fun onPageChanged(locator: Locator) {}
    }

}
