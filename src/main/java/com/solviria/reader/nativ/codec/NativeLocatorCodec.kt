/*
 * Converts between EPUB CFI strings or Readium Locators and a (chapterIndex, chapterPos) pair,
 * using ParagraphSourceTable for every lookup. Decoding takes a CFI from the locator and parses it
 * by hand into a zero-based spine index, a flat content step array and an intra-paragraph offset.
 * It then picks the paragraph entry whose step sequence is the longest prefix, and maps the
 * leftover steps and offset to a chapter position. Encoding goes the other way: a floor lookup
 * finds the paragraph, a CFI string is built from its steps, and that string is wrapped in a
 * Locator. Each decodeCfi call records exactly one outcome when metrics is present.
 */
package com.solviria.reader.nativ.codec

import epub.cfi.ParagraphDomEntry
import epub.cfi.parseFullCfi
import diagnostics.DecodeMetrics
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * 普通 EPUB native 链路统一位置转换入口。
 *
 * 封装 Readium Locator ↔ 章节内局部位置 (chapterIndex, chapterPos) 的双向转换。
 * - decode(): Readium Locator → (chapterIndex, chapterPos)
 * - encode(): (chapterIndex, chapterPos) → Readium Locator
 *
 * CFI 解析使用 StepSequence 原生数组，入口只做字符串解析。
 */
class NativeLocatorCodec(
    private val publication: Publication?,
    private val sourceTable: ParagraphSourceTable,
    private val metrics: DecodeMetrics? = null
) {

    /**
     * spineRealIndex is zero-based; fullSteps are the steps after '!'; intraParagraphOffset is
     * never negative.
     */
    private data class ParsedCfi(
        val spineRealIndex: Int,
        val fullSteps: IntArray,
        val intraParagraphOffset: Int
    )

    private data class StepSequence(val steps: IntArray)

    /**
     * With no metrics object, outcomes are dropped silently.
     */
    private fun recordOutcome(outcome: DecodeOutcome) {
        metrics?.record(outcome)
    }

    // ── Locator 解码 ──

    /**
     * 从 Readium Locator 解码出 (chapterIndex, chapterPos)。
     *
     * 解码流程：
     * 1. 从 Locator 提取 CFI 字符串
     * 2. CFI → 段落身份反查 → 段落起始章节位置 + 段内偏移
     * 3. 通过 rendered offset 表将偏移转换为真实 chapterPos
     */
    fun decode(locator: Locator): Pair<Int, Int>? {
        // A locator with no usable CFI returns null here without recording any outcome.
        val cfi = extractCfi(locator) ?: return null
        return decodeCfi(cfi, locator.text.highlight)
    }

    /**
     * 直接从 CFI 字符串解码出 (chapterIndex, chapterPos)。
     * 不构造 Locator。
     */
    fun decodeCfi(cfi: String, fallbackText: String? = null): Pair<Int, Int>? {
        val parsed = parseCfi(cfi)
        if (parsed == null) {
            recordOutcome(DecodeOutcome.TOTAL_FAIL)
            return null
        }

        val chapterEntry = sourceTable.findChapterBySpineAndSteps(parsed.spineRealIndex, parsed.fullSteps)
        if (chapterEntry != null) {
            val (chapterIndex, entry) = chapterEntry
            // The steps left after the paragraph's own steps name a node inside it; for example,
            // full [4,2,6,1] with entry [4,2,6] leaves [1].
            val remainingSteps = parsed.fullSteps.drop(entry.cfiStepSequence.size)
            val paragraphOffset = resolveParagraphOffset(entry, remainingSteps, parsed.intraParagraphOffset)
            if (paragraphOffset != null) {
                // For example, a paragraph starting at 120 with offset 5 gives chapterPos 125.
                val chapterPos = entry.paragraphStartPosInChapter + paragraphOffset
                recordOutcome(DecodeOutcome.SUCCESS)
                return chapterIndex to chapterPos
            }
        }

        recordOutcome(DecodeOutcome.TOTAL_FAIL)
        return null
    }

    /**
     * 段内偏移解析（用于 EPUB CFI）。
     */
    private fun resolveParagraphOffset(entry: ParagraphDomEntry, remainingSteps: List<Int>, sourceOffset: Int): Int? {
        // An empty remainder means the CFI points at the paragraph element itself, so the offset
        // is used unchanged.
        if (remainingSteps.isEmpty()) return sourceOffset
        val remainingArray = remainingSteps.toIntArray()
        // The matching text node's table maps a source character offset to a rendered one; a
        // missing table or an out-of-range offset falls through to the check below.
        val textNodeIndex = entry.perTextNodeSubSteps.indexOfFirst { it.contentEquals(remainingArray) }
        if (textNodeIndex >= 0) {
            val offsetArray = entry.renderedOffsetBySourceOffset.getOrNull(textNodeIndex)
            val offset = offsetArray?.getOrNull(sourceOffset)
            if (offset != null) return offset
        }
        // An unmatched single step 1 keeps the raw offset; any other unmatched remainder fails the
        // decode.
        return if (remainingSteps == listOf(1)) sourceOffset else null
    }

    // ── CFI 解析辅助 ──

    private fun parseCfi(cfi: String): ParsedCfi? {
        if (!cfi.startsWith("epubcfi(") || !cfi.endsWith(")")) return null
        val inner = cfi.substring("epubcfi(".length, cfi.length - 1)
        // Splits at the first '!' only; a CFI without '!' is rejected.
        val afterParts = inner.trim().split("!", limit = 2)
        if (afterParts.size != 2) return null

        val spinePath = afterParts[0]
        val contentPath = afterParts[1]
        val spineSteps = parseStepSequence(spinePath) ?: return null
        // The spine path must begin with step 6, the same prefix encodeToCfi writes.
        if (spineSteps.steps.size < 2 || spineSteps.steps[0] != 6) return null

        val spineItemIndex = spineSteps.steps[1]
        // Even steps map to real indices: 2 gives 0 and 8 gives 3. Steps 0 and 1 give -1 and are
        // rejected.
        val spineRealIndex = spineItemIndex / 2 - 1
        if (spineRealIndex < 0) return null

        // For a range CFI, the parent path is joined with the start's local path and the end part
        // is ignored; for example, "/4/2,/1:3,/1:9" becomes "/4/2/1:3".
        val contentParts = contentPath.split(',')
        val normalizedPath = if (contentParts.size == 3) {
            val path = contentParts[0].trimEnd('/')
            val offset = contentParts[1].trim('/')
            "$path/$offset"
        } else {
            contentPath
        }

        val colonIndex = normalizedPath.lastIndexOf(':')
        val pathPart: String
        val offsetPart: String
        // A colon counts as an offset only after the last slash, so the offset belongs to the
        // final step; without one, the offset is 0.
        if (colonIndex >= 0 && normalizedPath.lastIndexOf('/') < colonIndex) {
            pathPart = normalizedPath.substring(0, colonIndex)
            offsetPart = normalizedPath.substring(colonIndex + 1)
        } else {
            pathPart = normalizedPath
            offsetPart = "0"
        }

        val fullSteps = parseStepSequence(pathPart) ?: return null
        // A non-numeric offset rejects the CFI, and a negative one is clamped to 0.
        val intraOffset = offsetPart.toIntOrNull() ?: return null
        return ParsedCfi(spineRealIndex, fullSteps.steps, intraOffset.coerceAtLeast(0))
    }

    private fun parseStepSequence(input: String): StepSequence? {
        // Outer slashes are stripped, so an empty path yields zero steps; an empty segment such as
        // in "4//2" fails toIntOrNull and rejects the whole path.
        val trimmed = input.trim('/')
        if (trimmed.isEmpty()) return StepSequence(intArrayOf())
        val parts = trimmed.split('/')
        val steps = IntArray(parts.size)
        var i = 0
        for (part in parts) {
            val bracketIndex = part.indexOf('[')
            // Bracketed assertions such as "4[id]" are dropped; only the number is kept.
            val numberPart = if (bracketIndex >= 0) part.substring(0, bracketIndex) else part
            steps[i++] = numberPart.toIntOrNull() ?: return null
        }
        return StepSequence(steps)
    }

    // ── Locator 编码 ──

    /**
     * 从 (chapterIndex, chapterPos) 编码出 Readium Locator。
     *
     * 编码流程：
     * 1. chapterPos → 段落反查 → 段落 CFI 步骤序列
     * 2. 拼接 spine CFI 前缀
     * 3. 由 CFI 直接构造 Readium Locator
     */
    fun encode(chapterIndex: Int, chapterPos: Int): Locator? {
        // Returns null when the paragraph or spine lookup fails; both lookups are repeated below
        // for the Locator fields.
        val cfi = encodeToCfi(chapterIndex, chapterPos) ?: return null

        val spine = sourceTable.findSpineByChapter(chapterIndex) ?: return null
        val domEntry = sourceTable.findParagraphByChapterPos(chapterIndex, chapterPos)

        val href = spine.href.ifBlank { "placeholder" }
        val spineUrl = Url(href)
            ?: Url("placeholder")!!

        // The media type is fixed to XHTML whatever the resource is.
        val spineMediaType = MediaType.XHTML

        return Locator(
            href = spineUrl,
            mediaType = spineMediaType,
            locations = Locator.Locations(
                fragments = listOf(cfi),
                progression = if (domEntry != null && chapterPos > 0) {
                    // 以固定 1000 字符跨度近似段内进度
                    val paragraphProgression = (chapterPos - domEntry.paragraphStartPosInChapter).coerceAtLeast(0)
                    (paragraphProgression / 1000.0).coerceIn(0.0, 1.0)
                } else {
                    0.0
                },
                position = chapterIndex + 1,
                otherLocations = parseFullCfi(cfi)
            )
        )
    }

    /**
     * 直接编码 CFI 字符串。
     */
    fun encodeToCfi(chapterIndex: Int, chapterPos: Int): String? {
        val domEntry = sourceTable.findParagraphByChapterPos(chapterIndex, chapterPos) ?: return null
        val spine = sourceTable.findSpineByChapter(chapterIndex) ?: return null

        val contentSteps = domEntry.cfiStepSequence.joinToString("/")
        // This is the inverse of parseCfi's mapping: real index 0 becomes step 2, and 3 becomes 8.
        val spineItemIndex = (spine.spineItemIndex + 1) * 2
        val paragraphProgression = chapterPos - domEntry.paragraphStartPosInChapter
        // A chapterPos before the paragraph start would give a negative distance, so it is clamped
        // to 0.
        val intraOffset = paragraphProgression.coerceAtLeast(0)

        return buildString {
            append("epubcfi(")
            append("/6/")
            append(spineItemIndex)
            // The idref assertion is written only when present; parseStepSequence strips it again
            // on decode.
            if (spine.idref.isNotEmpty()) {
                append('[')
                append(spine.idref)
                append(']')
            }
            append("!/")
            append(contentSteps)
            // An offset of 0 is omitted, and parseCfi reads a missing offset as 0, so the position
            // still round-trips.
            if (intraOffset > 0) {
                append(':')
                append(intraOffset)
            }
            append(')')
        }
    }

    // ── EPUB CFI 专用方法 ──

    /**
     * EPUB CFI 专用解码。
     * EPUB CFI 是 spine-based 逻辑编码（packagePath + partialCfi），
     * 不是通用 EPUB3 CFI 语义的完整支持。
     */
    fun decode(packagePath: String, partialCfi: String): Pair<Int, Int>? {
        // Blank inputs are rejected before completion; the outcome is recorded inside decodeCfi.
        if (packagePath.isBlank() || partialCfi.isBlank()) return null
        val fullCfi = CFIUtil.completeCfi(packagePath, partialCfi)
        return decodeCfi(fullCfi, null)
    }

    // ── 共用辅助 ──

    private fun extractCfi(locator: Locator): String? {
        // Sources are tried in order: a fragment starting with "epubcfi(", then completeCfi, then
        // packagePath plus partialCfi.
        val fragment = locator.locations.fragments.firstOrNull {
            it.startsWith("epubcfi(")
        }
        if (fragment != null) return fragment

        val completeCfi = locator.locations.otherLocations["completeCfi"] as? String
        if (completeCfi != null) return completeCfi

        val packagePath = locator.locations.otherLocations["packagePath"] as? String
        val partialCfi = locator.locations.otherLocations["partialCfi"] as? String
        if (!packagePath.isNullOrBlank() && !partialCfi.isNullOrBlank()) {
            return CFIUtil.completeCfi(packagePath, partialCfi)
        }
        return null
    }
}
