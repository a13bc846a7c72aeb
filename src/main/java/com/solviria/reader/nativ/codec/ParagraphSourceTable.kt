/*
 * Holds three lookups supplied by the caller: paragraph entries per chapter, a sorted map per
 * chapter from paragraph start position to paragraph index, and spine ranges that map each spine
 * item to a span of chapters. Decoding goes from spine index to ranges, to chapters, to entries by
 * prefix match on CFI steps. Encoding goes from chapter to a floor lookup on start positions, then
 * to the paragraph entry and the first range that contains the chapter. The table itself is never
 * changed; withSpineItemIndex builds a new instance that shares the same maps.
 */
package com.solviria.reader.nativ.codec

import epub.cfi.ParagraphDomEntry
import epub.cfi.SpineRange
import java.util.TreeMap

/**
 * 段落源索引表——CFI 步骤序列与 (spineItemIndex, chapterIndex, chapterPos)
 * 之间的双向转换映射。
 */
class ParagraphSourceTable(
    private val chapterEntries: Map<Int, List<ParagraphDomEntry>>,
    private val chapterPositionIndex: Map<Int, TreeMap<Int, Int>>,
    private val spineChapterMap: List<SpineRange>
) {

    /**
     * 为其他 codec 提供 ChapterEntries 只读访问。
     */
    fun entriesForChapter(chapterIndex: Int): List<ParagraphDomEntry>? {
        return chapterEntries[chapterIndex]
    }

    /**
     * 返回 chapterPositionIndex 的防御性拷贝，外部只读消费。
     */
    fun chapterPositionsView(chapterIndex: Int): TreeMap<Int, Int>? {
        // Handing out a copy keeps caller edits from changing the floor lookups used for encoding.
        return chapterPositionIndex[chapterIndex]?.let { TreeMap(it) }
    }

    /**
     * 返回所有 chapterIndex 的只读视图。
     */
    fun allChapterIndices(): Set<Int> {
        return chapterEntries.keys
    }

    /**
     * 返回所有 SpineRange 的只读副本。
     */
    fun allSpineRanges(): List<SpineRange> {
        return spineChapterMap.toList()
    }

    /**
     * 将传入的 spineItemIndex 设置到所有 SpineRange，返回更新后的新实例。
     */
    fun withSpineItemIndex(spineItemIndex: Int): ParagraphSourceTable {
        // Every range gets the same index, so afterwards all chapters resolve to one spine item;
        // the entry maps are shared with this instance.
        return ParagraphSourceTable(
            chapterEntries = chapterEntries,
            chapterPositionIndex = chapterPositionIndex,
            spineChapterMap = spineChapterMap.map { it.copy(spineItemIndex = spineItemIndex) }
        )
    }

    /**
     * 通过 (spineItemIndex, CFI 步骤序列) 查找段落。
     * 允许多个章节共享同一 spineItemIndex。
     * 返回步骤序列为最长前缀匹配的 (chapterIndex, entry)，无匹配时返回 null。
     */
    fun findChapterBySpineAndSteps(spineIdx: Int, fullSteps: IntArray): Pair<Int, ParagraphDomEntry>? {
        // Several ranges may share one spine index, so all of them are searched.
        val chapterRange = spineChapterMap.filter { it.spineItemIndex == spineIdx }
        var bestMatch: Pair<Int, ParagraphDomEntry>? = null
        for (range in chapterRange) {
            for (chapterIdx in range.startChapterIndex..range.endChapterIndex) {
                val entries = chapterEntries[chapterIdx]
                if (entries != null) {
                    for (entry in entries) {
                        if (isPrefixMatch(entry.cfiStepSequence, fullSteps)) {
                            // The strict comparison keeps the first entry found when two have the
                            // same length; -1 lets an empty step sequence match when nothing
                            // longer has.
                            if (entry.cfiStepSequence.size > (bestMatch?.second?.cfiStepSequence?.size ?: -1)) {
                                bestMatch = chapterIdx to entry
                            }
                        }
                    }
                }
            }
        }
        return bestMatch
    }

    /**
     * 判断 prefix 是否为 full 的前缀（前 prefix.size 个元素逐一相等）。
     * 用于段落身份反查：段落 CFI 步骤序列是完整 CFI 步骤序列的前缀。
     */
    private fun isPrefixMatch(prefix: IntArray, full: IntArray): Boolean {
        // An empty prefix matches any sequence.
        if (prefix.size > full.size) return false
        for (i in prefix.indices) {
            if (prefix[i] != full[i]) return false
        }
        return true
    }

    /**
     * 通过 (chapterIndex, chapterPos) 查找所属段落在章节内的索引。
     */
    fun findParagraphIndexByChapterPos(chapterIndex: Int, chapterPos: Int): Int? {
        val posIndex = chapterPositionIndex[chapterIndex] ?: return null
        // Takes the greatest start position not above chapterPos; for example, with starts {0→0,
        // 120→1}, pos 130 gives 1, and a position below the first start gives null.
        val floorEntry = posIndex.floorEntry(chapterPos)
        return floorEntry?.value
    }

    /**
     * 通过 (chapterIndex, chapterPos) 查找所属段落的 ParagraphDomEntry。
     */
    fun findParagraphByChapterPos(chapterIndex: Int, chapterPos: Int): ParagraphDomEntry? {
        val entryIndex = findParagraphIndexByChapterPos(chapterIndex, chapterPos) ?: return null
        // A stored index past the end of the entry list gives null.
        return chapterEntries[chapterIndex]?.getOrNull(entryIndex)
    }

    /**
     * 通过 chapterIndex 查找所属 SpineRange。
     */
    fun findSpineByChapter(chapterIndex: Int): SpineRange? {
        // When ranges overlap, the first one in list order wins.
        return spineChapterMap.firstOrNull { chapterIndex in it.startChapterIndex..it.endChapterIndex }
    }
}
