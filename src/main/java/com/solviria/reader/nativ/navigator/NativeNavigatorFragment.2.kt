package com.solviria.reader.nativ.navigator

import android.util.Log
import app.readbook.ReadBookController
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import epub.cfi.parseFullCfi
import footnote.FootnoteEntry
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.jsoup.nodes.Element
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.tokenizer.TextUnit
import palette.ColorPalette
import tokenizer.SentenceTokenizer
import java.util.concurrent.atomic.AtomicLong

/**
 * Native Readium Navigator 入口。
 *
 * 依赖 `ReadBookController` 全局状态。
 */
class NativeNavigatorFragment : NavigatorFragment(), h_2, a_2 {

    internal val _currentLocator: MutableStateFlow<Locator>

    private var locatorCodec: NativeLocatorCodec? = null

    internal var shortBookExactPaginationEnabled: Boolean = false
    internal var isTxtBook: Boolean = false
    internal var readView: ReadView? = null
    internal var pendingSearchHighlight: PendingSearchHighlight? = null

    private val selectionAdapter: NativeSelectionAdapter

    private var oneHandedModeSupported: Boolean = false
    private var clickToPageSupported: Boolean = false

    internal val currentChapterRelayoutGeneration = AtomicLong(0L)
    @Volatile internal var currentChapterRelayout: TextChapter? = null
    private var currentChapterRelayoutJob: Job? = null

    private fun buildRoutedFootnoteHtml(chapterIdx: Int, paragraphIdx: Int, entry: FootnoteEntry): String {
        // Only the current, previous and next chapters are searched. A chapter outside these three
        // yields "".
        val chapter = listOfNotNull(
            ReadBookController.curChapter,
            ReadBookController.prevChapter,
            ReadBookController.nextChapter
        ).firstOrNull { it.position == chapterIdx } ?: return ""
        val text = buildString {
            chapter.pages.forEach { page ->
                page.lines.forEach { line ->
                    if (line.paragraphIdx != paragraphIdx || line.text.isBlank()) return@forEach
                    // Lines of the paragraph are joined with no separator between them. Blank
                    // lines are skipped.
                    append(line.text)
                }
            }
        }.trim()
        if (text.isEmpty()) return ""
        // "&" is replaced first so the entities added for "<" and ">" are not escaped a second
        // time.
        val escaped = text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
        return "<p>$escaped</p>"
    }

    private fun cancelCurrentChapterRelayout() {
        // The generation is bumped before anything is cancelled, so a value read before this call
        // no longer equals the current one.
        currentChapterRelayoutGeneration.incrementAndGet()
        currentChapterRelayoutJob?.cancel()
        currentChapterRelayoutJob = null
        currentChapterRelayout?.cancelLayout()
        currentChapterRelayout = null
    }

    private fun cancelSearchHighlight() {
        // Without a read view this returns early and pendingSearchHighlight is kept.
        val readView = readView ?: return
        readView.curPage.clearSelection(true)
        readView.textSelected = false
        pendingSearchHighlight = null
    }

    private fun clearAllHighlightDecorationsOnChapter(tc: TextChapter) {
        tc.pagesSnapshot().forEach { page ->
            page.lines.forEach { line ->
                line.columns.forEach { col ->
                    if (col is TextColumn && col.isHighlightDecoration) {
                        // Only columns flagged as highlight decorations are reset, and their tint,
                        // note and id are cleared with the flag.
                        col.isHighlightDecoration = false
                        col.highlightTint = 0
                        col.highlightNote = false
                        col.highlightDecorationId = null
                    }
                }
            }
        }
    }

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
        // A highlight without a line break is drawn at its own length, so no search of the content
        // is needed.
        if (!highlight.contains('\n')) return highlight.length
        // A line break and any whitespace after it collapse to a single "\n", matching how wrapped
        // text sits in the content.
        val normalizedHl = highlight.replace(Regex("\r?\n\\s*"), "\n")
        // The window runs 10 characters past the normalized length as slack, and is clamped to the
        // end of the content.
        val searchEnd = minOf(chapterPos + normalizedHl.length + 10, content.length)
        val contentAround = content.substring(chapterPos, searchEnd)
        // Only the first 10 characters of the last line are probed, to check that the highlight's
        // tail lies near chapterPos.
        val pattern = normalizedHl.substringAfterLast('\n').take(10)
        return if (contentAround.indexOf(pattern) < 0) {
            // If the tail is not found, the normalized length is used, capped at the characters
            // left after chapterPos.
            minOf(normalizedHl.length, content.length - chapterPos)
        } else {
            val lastPart = highlight.substringAfterLast('\n').trim()
            if (lastPart.isNotEmpty()) {
                // The length runs from chapterPos to the end of the last line. For example,
                // chapterPos 100 with lastPart "abc" found at 130 gives 130 - 100 + 3 = 33.
                val idx = content.indexOf(lastPart, chapterPos)
                if (idx >= 0) idx - chapterPos + lastPart.length
                else minOf(normalizedHl.length, content.length - chapterPos)
            } else {
                minOf(normalizedHl.length, content.length - chapterPos)
            }
        }
    }

    private fun createSentenceLocator(
        textChapter: TextChapter,
        chapterIndex: Int,
        chapterPosition: Int,
        language: Language,
    ): Locator? {
        val content = textChapter.content
        if (content.isEmpty()) return null

        // A position past the end maps to the last character, so it still falls inside a sentence.
        val safePosition = chapterPosition.coerceIn(0, content.lastIndex)
        val tokenizer = SentenceTokenizer(TextUnit.Sentence, language)
        val sentenceRange = tokenizer.tokenize(content).firstOrNull { range ->
            safePosition in range.first..range.last
        } ?: return null

        val sentenceText = content.substring(sentenceRange)
        // Leading whitespace of the sentence is skipped so the highlight starts at its first
        // visible character.
        val tokenOffset = sentenceText.length - sentenceText.trimStart().length
        val absoluteStart = sentenceRange.first + tokenOffset
        // The tokenizer range is inclusive, so the exclusive end is last + 1.
        val absoluteEnd = sentenceRange.last + 1
        val highlight = content.substring(absoluteStart, absoluteEnd).takeIf { it.isNotBlank() } ?: return null
        // Without a codec the current locator is reused, with its progression, position and text
        // replaced below.
        val locator = locatorCodec?.encode(chapterIndex, absoluteStart) ?: _currentLocator.value
        // For example, start 250 in content of length 1000 gives progression 0.25.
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

    private fun currentContentProgress(): Double {
        val totalChapters = ReadBookController.chapterCount.coerceAtLeast(1)
        val totalPages = ReadBookController.curChapter?.pageSize?.coerceAtLeast(1) ?: 1
        // For example, chapter 2 of 10 and page 3 of 6 give (2 + 0.5) / 10 = 0.25.
        val intraChapterProgress = ReadBookController.durPageIndex.coerceAtLeast(0).toDouble() / totalPages
        return ((ReadBookController.durChapterIndex + intraChapterProgress) / totalChapters).coerceIn(0.0, 1.0)
    }

    private fun currentOverflow(): h_2.c_2 {
        // The values are read once here, so the returned object does not follow later changes.
        val twoPage = ColorPalette.layoutMode() == 3
        val clickToPage = clickToPageSupported
        val oneHanded = oneHandedModeSupported
        return object : h_2.c_2 {
            override val isTwoPage: Boolean = twoPage
            override val isOneHandedMode: Boolean = oneHanded
            override val isClickToPage: Boolean = clickToPage
        }
    }

    internal fun emitCurrentLocator() {
        // Nothing is emitted while no book is loaded.
        val book = ReadBookController.book ?: return
        val chapter = ReadBookController.curChapter
        val chapterIdx = ReadBookController.durChapterIndex
        val chapterPos = ReadBookController.durCharOffset
        val pageIndex = ReadBookController.durPageIndex.coerceAtLeast(0)
        val liveChapterPages = chapter?.pageSize?.coerceAtLeast(1) ?: 1
        // A chapter that is still laying out is counted with chapterPageCount, but never with
        // fewer pages than are already laid out.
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
        val href = Url.a.b(chapter?.chapter?.url?.takeIf { it.isNotBlank() } ?: book.bookUrl)
            ?: Url.a.b("placeholder")!!
        // This is the end offset of the shown page. It falls back to durCharOffset when the
        // chapter has no pages.
        val resolvedCharPos = chapter
            ?.let { currentLegadoChapter ->
                val safePageIndex = ReadBookController.durPageIndex
                    .coerceIn(0, currentLegadoChapter.pages.lastIndex.coerceAtLeast(0))
                currentLegadoChapter.pages.getOrNull(safePageIndex)
                    ?.let { page -> page.chapterPosition + page.charSize }
            }
            ?: chapterPos
        // Full-width spaces (U+3000) are trimmed along with ordinary whitespace.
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
        val cfiFragments = cfiLocations.takeIf { it.isNotEmpty() }
            ?.let { cfi -> listOf("epubcfi(${cfi["packagePath"]}!${cfi["partialCfi"]})") }
            ?: emptyList()
        // An EPUB locator without a CFI is still emitted, but only with a warning.
        if (!isTxtBook && cfiLocations.isEmpty()) {
            Log.w("NativeBoot", "emitCurrentLocator missing standard CFI; current locator is not persistable")
        }
        val locations = Locator.Locations(
            fragments = cfiFragments,
            progression = pageIndex.toDouble() / totalChapterPages,
            position = chapterIdx + 1,
            totalProgression = totalProgression.coerceIn(0.0, 1.0),
            otherLocations = baseLocations + cfiLocations,
        )
        _currentLocator.value = Locator(
            href = href,
            mediaType = MediaType.d.X(),
            title = title,
            locations = locations,
        )
        publishPageCountModelIfEligible(totalProgression)
    }

    internal fun enforceShortBookPageBudget(currentChapterPages: Int, chapterCount: Int) {
        // This does nothing when exact pagination is off or the projected page count is eligible.
        if (!shortBookExactPaginationEnabled) return
        if (ShortBookExactPaginationPolicy.isProjectedPageCountEligible(currentChapterPages, chapterCount)) return
        fallBackFromShortBookExactPagination(
            "projected pages exceed budget: current=$currentChapterPages chapters=$chapterCount"
        )
    }

}
