package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.codec.NativeLocatorCodec
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * Turns completed text selections in a native chapter into [EnhancedSelectionData]
 * (EPUB CFI, Readium [Locator] and surrounding context) for the [listener].
 */
class NativeSelectionAdapter(
    private var codec: NativeLocatorCodec? = null,
) {

    /**
     * A completed text selection with its CFI, Locator and context text.
     */
    data class EnhancedSelectionData(
        val chapterIndex: Int,
        val selectStartPos: Int,
        val selectedText: String,
        val parsedCfi: String,
        val locator: Locator,
        val textWithBeforeAfter: String,
        val ctxBefore: String,
        val ctxAfter: String,
    )

    /**
     * Selection event listener; the cancel and dismiss callbacks default to no-ops.
     */
    interface SelectionListener {
        /** Called when a text selection is completed; details are in [data]. */
        fun onSelection(data: EnhancedSelectionData)

        /** Called when the selection is cancelled. */
        fun onSelectionCancelled() {}

        /** Called when the selection menu is dismissed only for the moment. */
        fun onSelectionMenuTransientDismiss() {}
    }

    var listener: SelectionListener? = null

    // ─── 构造CFI  ─────────────────────────────────────────────────────────────

    /**
     * Builds the selection CFI from char offsets in the chapter text.
     */
    private fun synthesizePlaceholderCfi(
        chapterIndex: Int,
        startPos: Int,
        endPos: Int,
        chapterFullText: String,
    ): String = buildContentRangeCfi(
        chapterFullText = chapterFullText,
        chapterIndex = chapterIndex,
        paragraphLookup = paragraphLookup,
        startPos = startPos,
        endPos = endPos,
        spineIndexLookup = spineIndexLookup,
        paragraphElementLookup = paragraphElementLookup,
    )

    /**
     * Entry point that delegates to the content-range builder.
     */
    internal fun buildSelectionCfi(
        chapterIndex: Int,
        startPos: Int,
        endPos: Int,
        chapterFullText: String,
    ): String {
        return synthesizePlaceholderCfi(chapterIndex, startPos, endPos, chapterFullText)
    }

    /**
     * Passing null makes later selections use the placeholder Locator.
     */
    fun setCodec(codec: NativeLocatorCodec?) {
        this.codec = codec
    }

    // ─── 回调 sink  ─────────────────────────────────────────────────

    fun onSelectionCompleted(
        chapterIndex: Int,
        selectStartPos: Int,
        selectEndPos: Int,
        selectedText: String,
        chapterFullText: String,
    ) {
        // The CFI is built first so the fallback Locator can carry it.
        val parsedCfi = buildSelectionCfi(chapterIndex, selectStartPos, selectEndPos, chapterFullText)
        // Without a codec result, fall back to a placeholder Locator that carries only the CFI.
        val locator = codec?.encode(chapterIndex, selectStartPos)
            ?: Locator(
                href = Url("placeholder")!!,
                mediaType = MediaType.XHTML,
                locations = Locator.Locations(
                    listOf(parsedCfi),
                    position = chapterIndex + 1,
                ),
            )

        // Context strings: up to CONTEXT_LEN chars before and after the selection.
        val start = selectStartPos.coerceIn(0, chapterFullText.length)
        val end = selectEndPos.coerceIn(0, chapterFullText.length)
        val ctxBegin = (start - CONTEXT_LEN).coerceAtLeast(0)
        val ctxEnd = (end + CONTEXT_LEN).coerceAtMost(chapterFullText.length)
        val before = chapterFullText.substring(ctxBegin, start)
        val after = chapterFullText.substring(end, ctxEnd)

        // The offsets stored here are the clamped values, not the raw arguments.
        val enriched = locator.copy(
            text = Locator.Text(
                before = before,
                highlight = selectedText,
                after = after,
            ),
            // Record the chapter index and char offsets in otherLocations.
            locations = locator.locations.copy(
                otherLocations = locator.locations.otherLocations + mapOf(
                    "nativeChapterIndex" to chapterIndex,
                    "charOffsetInChapter" to start,
                    "charEndOffsetInChapter" to end,
                ),
            ),
        )

        // With no listener, the result is built and then dropped.
        listener?.onSelection(
            EnhancedSelectionData(
                chapterIndex = chapterIndex,
                selectStartPos = start,
                selectedText = selectedText,
                parsedCfi = parsedCfi,
                locator = enriched,
                textWithBeforeAfter = before + selectedText + after,
                ctxBefore = before,
                ctxAfter = after,
            ),
        )
    }

    fun onSelectionCancelled() {
        listener?.onSelectionCancelled()
    }

    fun notifySelectionMenuTransientDismiss() {
        listener?.onSelectionMenuTransientDismiss()
    }

    // ─── Data classes ────────────────────────────────────────────────────────

    /**
     * Represents a position in a DOM text node: which child path + char offset within that node.
     *
     * The [stepPath] follows the EPUB CFI convention (odd = text node index,
     * even = element child index).
     */
    data class TextNodePosition(
        val stepPath: IntArray,
        val offsetInNode: Int,
    ) {
        /**
         * stepPath [4, 3] with offset 5 gives "/4/3:5", and an empty path gives just ":5".
         */
        fun toCfiSuffix(): String {
            val stepStr = stepPath.joinToString("") { "/$it" }
            return "$stepStr:$offsetInNode"
        }
    }

    /**
     * When paths are built from elementOnlySteps, the first step is skipped and the last names the
     * paragraph. paragraphStartPosInChapter is aligned before use.
     */
    data class ParagraphInfo(
        val elementOnlySteps: IntArray,
        val paragraphStartPosInChapter: Int,
    )

    companion object {
        /**
         * CONTEXT_LEN also caps the prefix length used to align paragraph starts.
         */
        private const val CONTEXT_LEN = 16
        // Placeholder char standing in for an image in the chapter text.
        private const val IMG_PLACEHOLDER_CHAR = '\u25A9'
        /**
         * Matches any <...> tag except ones beginning with "img"; closing tags such as </img> are
         * removed too.
         */
        private val RENDER_TAG_STRIP_RE = Regex("""<(?!img)[^>]+>""")

        /**
         * One context is shared by the whole recursive walk, so flat positions and pending
         * whitespace carry across nested elements and sibling nodes.
         */
        private class WalkContext {
            var flatPos = 0
            var hasContent = false
            var pendingSpace = false
            var lastResult: TextNodePosition? = null
        }

        /**
         * Walks the text under [parent], counting each whitespace run between content as one
         * position, and reports the DOM positions of flat offsets [loTarget] and [hiTarget].
         */
        private fun walkForPair(
            parent: Element,
            loTarget: Int,
            hiTarget: Int,
            ctx: WalkContext,
            parentPath: IntArray,
            onLo: (TextNodePosition) -> Unit,
            onHi: (TextNodePosition) -> Unit,
        ) {
            // Counts the element children seen so far, and text nodes take the odd step after the
            // last element.
            var pathIdx = 0
            parent.childNodes().forEach { node ->
                if (node is TextNode) {
                    // Text node steps are odd and element steps even, and pathIdx counts only
                    // element children. So text, <b>, text gives /1, /2, /3, and two text nodes
                    // with no element between them share one step.
                    val absolutePath = parentPath + (pathIdx * 2 + 1)
                    // Tag-like markup inside the text is stripped before counting, except tags
                    // starting with "<img", whose characters still count as content.
                    val rawText = node.wholeText.replace(RENDER_TAG_STRIP_RE, "")

                    var nodeOff = if (node.previousSibling() is Element) 1 else 0

                    rawText.forEach { ch ->
                        when {
                            ch == '\r' -> return@forEach  // Skip \r chars
                            ch == ' ' || ch == '\t' || ch == '\n' || ch == '\u00A0' -> {
                                // Whitespace char: enter space state once content was seen
                                if (ctx.hasContent) ctx.pendingSpace = true
                                nodeOff++
                                return@forEach
                            }
                        }
                        // Content char:
                        // 1. Flush pending whitespace → emit positions at current pos, then count the space
                        // 2. Emit positions at current pos
                        // 3. Count this content char
                        if (ctx.pendingSpace) {
                            // A whitespace run between content chars takes one flat position,
                            // reported at the DOM offset of the next content char. For example,
                            // "ab  c" gives a=0, b=1, space=2, c=3, and flat offset 2 maps to the
                            // DOM offset of c. Whitespace before the first content char or after
                            // the last one never takes a position.
                            if (ctx.flatPos == loTarget)  onLo(TextNodePosition(absolutePath, nodeOff))
                            if (ctx.flatPos == hiTarget)  onHi(TextNodePosition(absolutePath, nodeOff))
                            ctx.flatPos++
                            ctx.pendingSpace = false
                        }
                        // lo and hi each match at most once because flatPos only grows. When lo
                        // equals hi, both callbacks fire for the same position.
                        if (ctx.flatPos == loTarget)  onLo(TextNodePosition(absolutePath, nodeOff))
                        if (ctx.flatPos == hiTarget)  onHi(TextNodePosition(absolutePath, nodeOff))
                        ctx.flatPos++
                        ctx.hasContent = true
                        nodeOff++
                    }
                    if (rawText.isNotEmpty()) {
                        // Remembers the end of the last non-empty text node seen, which callers
                        // use when the target lies past the walked text.
                        ctx.lastResult = TextNodePosition(absolutePath, nodeOff)
                    }
                } else if (node is Element) {
                    pathIdx++
                    val childPath = parentPath + (pathIdx * 2)
                    walkForPair(node, loTarget, hiTarget, ctx, childPath, onLo, onHi)
                }
            }
        }

        /**
         * Finds the DOM text-node position of flat offset [targetOffset] under [parent];
         * null when the walk does not reach it.
         */
        private fun walkForTarget(
            parent: Element,
            targetOffset: Int,
            ctx: WalkContext,
            parentPath: IntArray,
        ): TextNodePosition? {
            var pathIdx = 0
            for (node in parent.childNodes()) {
                if (node is TextNode) {
                    val absolutePath = parentPath + (pathIdx * 2 + 1)
                    val rawText = node.wholeText.replace(RENDER_TAG_STRIP_RE, "")

                    var nodeOff = if (node.previousSibling() is Element) 1 else 0
                    var result: TextNodePosition? = null

                    node@ for (ch in rawText) {
                        when {
                            ch == '\r' -> continue@node
                            ch == ' ' || ch == '\t' || ch == '\n' || ch == '\u00A0' -> {
                                // Whitespace: enter space state (don't emit yet)
                                if (ctx.hasContent) ctx.pendingSpace = true
                                nodeOff++
                                continue@node
                            }
                        }
                        // Content char: flush pending whitespace check, then this char
                        if (ctx.pendingSpace) {
                            // A target on the collapsed whitespace position resolves to the offset
                            // of the following content char.
                            if (ctx.flatPos == targetOffset) {
                                result = TextNodePosition(absolutePath, nodeOff)
                                break@node
                            }
                            ctx.flatPos++
                            ctx.pendingSpace = false
                        }
                        if (ctx.flatPos == targetOffset) {
                            result = TextNodePosition(absolutePath, nodeOff)
                            break@node
                        }
                        ctx.flatPos++
                        ctx.hasContent = true
                        nodeOff++
                    }
                    // Returning on the first hit stops the whole recursive walk; a null result
                    // lets the caller continue with the next sibling.
                    if (result != null) return result
                    if (rawText.isNotEmpty()) {
                        ctx.lastResult = TextNodePosition(absolutePath, nodeOff)
                    }
                } else if (node is Element) {
                    pathIdx++
                    val childPath = parentPath + (pathIdx * 2)
                    val found = walkForTarget(node, targetOffset, ctx, childPath)
                    if (found != null) return found
                }
            }
            return null
        }

        /**
         * Build a single content-range CFI that spans `[startPos, endPos)` in the chapter text.
         *
         * Uses the paragraph element paths from [paragraphLookup] and, where available, the
         * paragraph elements from [paragraphElementLookup] to resolve text-node positions.
         * Falls back to plain char offsets when no paragraph info is known.
         */
        fun buildContentRangeCfi(
            chapterIndex: Int,
            startPos: Int,
            endPos: Int,
            chapterFullText: String,
            spineIndexLookup: IntArray?,
            paragraphLookup: ((Int, Int) -> ParagraphInfo?)?,
            paragraphElementLookup: ((Int, Int) -> Element?)?,
        ): String {
            // A missing lookup or an index outside it falls back to the chapter index. Spine index
            // 0 yields step /6/2, and index 3 yields /6/8.
            val spineIndex = spineIndexLookup?.getOrNull(chapterIndex) ?: chapterIndex
            val chapterStep = (spineIndex + 1) * 2
            val start = startPos.coerceAtLeast(0)
            // An endPos below startPos collapses to an empty range at start.
            val end = endPos.coerceAtLeast(start)

            // ── Single-paragraph fast path ─────────────────────────────
            val startPara = paragraphLookup?.invoke(chapterIndex, start)
            if (startPara != null && startPara.elementOnlySteps.isNotEmpty()) {
                var paraElement = paragraphElementLookup?.invoke(chapterIndex, start)
                val paraStart = alignParaStartToElement(chapterFullText, startPara.paragraphStartPosInChapter, paraElement)
                // A start before the aligned paragraph start is clamped to offset 0.
                val msStart = if (start >= paraStart) start - paraStart else 0

                // The range stays within one element when no newline falls inside it,
                // or when the paragraph at its last char ends in the same step.
                val firstHugeWhitespace = chapterFullText.indexOf('\n', start)
                // indexOf returns -1 when no newline follows start, which counts as the same
                // segment, and a newline at or past end also keeps it.
                val sameSegment = firstHugeWhitespace < start || firstHugeWhitespace >= end
                // For an empty range this looks up start itself rather than start - 1.
                val paraAtEnd = paragraphLookup?.invoke(chapterIndex, (end - 1).coerceAtLeast(start))

                val sameElement = if (sameSegment) {
                    true
                } else {
                    paraAtEnd == null ||
                        paraAtEnd.elementOnlySteps.lastOrNull() == startPara.elementOnlySteps.lastOrNull()
                }

                if (sameElement) {
                    val lastStep = startPara.elementOnlySteps.last()
                    val intermediateSteps = startPara.elementOnlySteps.drop(1).dropLast(1).joinToString("/")
                    val msEnd = end - paraStart

                    if (paraElement == null) {
                        paraElement = paragraphElementLookup?.invoke(chapterIndex, start)
                    }
                    if (paraElement != null) {
                        // One walk resolves both offsets within the paragraph element.
                        val (startTN, endTN) = resolveTextNodePositionPair(paraElement, msStart, msEnd)
                        if (startTN != null && endTN != null) {
                            return "epubcfi(/6/$chapterStep!/$intermediateSteps/$lastStep,${startTN.toCfiSuffix()},${endTN.toCfiSuffix()})"
                        }
                    }
                    // Fallback to simple path-with-offset
                    return "epubcfi(/6/$chapterStep!/$intermediateSteps/$lastStep,/1:$msStart,/1:$msEnd)"
                }

                // Cross-paragraph range → use range-CFI
                val endPara = paragraphLookup?.invoke(chapterIndex, end - 1)
                if (endPara != null && endPara.elementOnlySteps.isNotEmpty()) {
                    val startStep = startPara.elementOnlySteps.last()
                    val endStep = endPara.elementOnlySteps.last()

                    // Steps shared by both paragraph paths, up to the first mismatch.
                    val prefixSteps = startPara.elementOnlySteps.drop(1)
                        .zip(endPara.elementOnlySteps.drop(1))
                        .takeWhile { (a, b) -> a == b }
                        .map { it.first }
                        .joinToString("/")
                        .ifEmpty { "4" }
                    // Resolve text-node positions within each paragraph
                    val firstParaElement = paragraphElementLookup?.invoke(chapterIndex, start)
                    val endPbElement = paragraphElementLookup?.invoke(chapterIndex, end - 1)
                    val endParaStart = alignParaStartToElement(
                        chapterFullText, endPara.paragraphStartPosInChapter, endPbElement)
                    // A range end before the aligned end-paragraph start is clamped to offset 0.
                    val charOffsetInEndPara = if (end - endParaStart >= 0) end - endParaStart else 0

                    if (firstParaElement != null && endPbElement != null) {
                        val startTN = resolveTextNodePosition(firstParaElement, msStart)
                        val endTN = resolveTextNodePosition(endPbElement, charOffsetInEndPara)
                        if (startTN != null && endTN != null) {
                            // The shared prefix falls back to step 4 when the paths differ right
                            // after their first step. The paragraph steps then lead the start and
                            // end parts.
                            return "epubcfi(/6/$chapterStep!/$prefixSteps,/$startStep${startTN.toCfiSuffix()},/$endStep${endTN.toCfiSuffix()})"
                        }
                    }

                    // Fallback: plain text offsets; image placeholders are not counted in the end offset
                    val substr = chapterFullText.substring(
                        endParaStart, end.coerceIn(endParaStart, chapterFullText.length))
                    // Each image placeholder between the end paragraph start and end lowers the
                    // end offset by one, so offset 10 with 2 placeholders gives /1:8. Only the end
                    // offset is adjusted this way.
                    val imgsInSubstr = substr.count { it == IMG_PLACEHOLDER_CHAR }
                    return "epubcfi(/6/$chapterStep!/$prefixSteps,/$startStep/1:$msStart,/$endStep/1:${charOffsetInEndPara - imgsInSubstr})"
                }
            }

            // Fallback for scenario where paragraph info is missing
            return "epubcfi(/6/$chapterStep!/2,:${start},:${end})"
        }

        /**
         * Moves [rawParaStart] to where the first text of [paraElement] occurs shortly after it;
         * otherwise skips whitespace from there.
         */
        fun alignParaStartToElement(
            chapterFullText: String,
            rawParaStart: Int,
            paraElement: Element?,
        ): Int {
            val paraStart = rawParaStart.coerceIn(0, chapterFullText.length)

            if (paraElement != null) {
                val firstText = paraElement.childNodes()
                    .firstOrNull { it is TextNode && it.wholeText.isNotEmpty() }
                (firstText as? TextNode)?.wholeText?.let { ownerText ->
                    val firstTextLen = ownerText.length.coerceAtMost(CONTEXT_LEN)
                    if (firstTextLen > 0) {
                        val prefix = ownerText.substring(0, firstTextLen)
                        // Accept a match that starts within the prefix length plus 8 chars
                        val searchEnd = (firstTextLen + paraStart + 8).coerceAtMost(chapterFullText.length)
                        val idx = chapterFullText.indexOf(prefix, paraStart)
                        // With paraStart 100 and a 16-char prefix, a match is accepted at 100
                        // through 123. A later match is ignored and whitespace skipping is used
                        // instead.
                        if (idx in paraStart until searchEnd) return idx
                    }
                }
            }

            return skipChapterTextWhitespace(chapterFullText, paraStart)
        }

        /** Returns the first index at or after [from] that is not a tab, newline, CR or space. */
        fun skipChapterTextWhitespace(chapterFullText: String, from: Int): Int {
            var pos = from.coerceIn(0, chapterFullText.length)
            // Only tab, newline, CR and space are skipped here, so a non-breaking space stops the
            // scan even though the DOM walk treats it as whitespace.
            while (pos < chapterFullText.length && chapterFullText[pos].let { it == '\n' || it == '\r' || it == '\t' || it == ' ' }) {
                pos++
            }
            return pos
        }

        /**
         * Finds the TextNodePosition for both startOffset and endOffset in one DOM walk.
         */
        fun resolveTextNodePositionPair(
            paragraphElement: Element,
            startOffset: Int,
            endOffset: Int,
        ): Pair<TextNodePosition?, TextNodePosition?> {
            val ctx = WalkContext()
            // The walk runs on the ordered pair, and the results are swapped back at the end so
            // callers keep their argument order.
            val lo = minOf(startOffset, endOffset)
            val hi = maxOf(startOffset, endOffset)
            var startResult: TextNodePosition? = null
            var endResult: TextNodePosition? = null
            walkForPair(paragraphElement, lo, hi, ctx, intArrayOf(),
                { startResult = it },
                { endResult = it },
            )
            // Fallback to EOF position if not reached during walk
            val startTN = startResult ?: ctx.lastResult
            val endTN = endResult ?: ctx.lastResult
            return if (startOffset <= endOffset) startTN to endTN else endTN to startTN
        }

        fun resolveTextNodePosition(
            paragraphElement: Element,
            targetOffsetInParagraph: Int,
        ): TextNodePosition? {
            val ctx = WalkContext()
            val result = walkForTarget(paragraphElement, targetOffsetInParagraph, ctx, intArrayOf())
            // Past-the-end targets get the end of the last non-empty text node; the result is null
            // only when no non-empty text node was walked.
            return result ?: ctx.lastResult
        }
    }

    /** Maps a native chapter index to its spine index. */
    var spineIndexLookup: IntArray? = null

    /** Looks up the paragraph at (chapterIndex, charOffset); null when unknown. */
    var paragraphLookup: ((Int, Int) -> ParagraphInfo?)? = null

    /** Looks up the paragraph element at (chapterIndex, charOffset); null when unknown. */
    var paragraphElementLookup: ((Int, Int) -> Element?)? = null
}
