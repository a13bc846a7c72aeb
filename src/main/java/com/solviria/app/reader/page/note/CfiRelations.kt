package com.solviria.app.reader.page.note

import app.reader.highlight.Highlight
import com.solviria.app.reader.page.note.enums.HighlightStyle
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.shared.util.cfi.CFIUtil.CfiCompareResult

object CfiRelations {

    data class CfiRelationResult(
        val matchType: CfiCompareResult,
        val style: HighlightStyle,
        val target: Highlight
    )

    /**
     * 将一组标注转换为关系结果列表。
     * 跳过与 selected 不在同一 spine 的标注，并过滤掉 DIFFERENT_SPINE。
     */
    private fun toRelations(
        selected: CFIUtil.ParsedCfi,
        list: List<Highlight>
    ): List<CfiRelationResult> {
        return list.mapNotNull { hl ->
            val parsed = hl.parsedCfi
            // Highlights whose package path differs from the selection's are dropped without calling
            // CFIUtil.compare; a DIFFERENT_SPINE result from the comparison is dropped as well.
            if (selected.normalizedPackagePath != parsed.normalizedPackagePath) {
                return@mapNotNull null
            }
            val result = CFIUtil.compare(selected, parsed)
            if (result == CfiCompareResult.DIFFERENT_SPINE) {
                return@mapNotNull null
            }
            CfiRelationResult(matchType = result, style = hl.style, target = hl)
        }
    }

    /**
     * 将所有相关标注按 CfiCompareResult 分组。
     */
    fun groupByResult(
        selected: CFIUtil.ParsedCfi,
        underlines: List<Highlight>,
        notes: List<Highlight>
    ): Map<CfiCompareResult, List<CfiRelationResult>> {
        val allRelations = collectRelations(selected, underlines, notes)
        // Only results that occurred become keys; the lookups below treat a missing key as zero or
        // an empty list.
        return allRelations.groupBy { it.matchType }
    }

    /**
     * 将 underlines 和 notes 的关系结果合并为一个列表。
     * 与 selected 同一 spine 的标注都纳入。
     */
    fun collectRelations(
        selected: CFIUtil.ParsedCfi,
        underlines: List<Highlight>,
        notes: List<Highlight>
    ): List<CfiRelationResult> {
        val results = mutableListOf<CfiRelationResult>()
        // Underlines are added before notes, and groupBy keeps encounter order, so each group
        // lists underlines first, then notes, each in input order.
        results.addAll(toRelations(selected, underlines))
        results.addAll(toRelations(selected, notes))
        return results
    }

    /**
     * 统计若干 CfiCompareResult 中指定 style 的数量之和。
     */
    fun countMatchingStyle(
        groupedRelations: Map<CfiCompareResult, List<CfiRelationResult>>,
        resultList: List<CfiCompareResult>,
        style: HighlightStyle
    ): Int {
        // A result listed twice in resultList is counted twice.
        return resultList.sumOf { countByResultAndStyle(groupedRelations, it, style) }
    }

    /**
     * 统计某个 CfiCompareResult 中指定 style 的数量。
     */
    fun countByResultAndStyle(
        groupedRelations: Map<CfiCompareResult, List<CfiRelationResult>>,
        result: CfiCompareResult,
        style: HighlightStyle
    ): Int {
        return groupedRelations[result]
            ?.count { it.style == style } ?: 0
    }

    /**
     * 收集若干 CfiCompareResult 中指定 style 的所有关系结果。
     */
    fun collectByStyle(
        groupedRelations: Map<CfiCompareResult, List<CfiRelationResult>>,
        resultList: List<CfiCompareResult>,
        style: HighlightStyle
    ): List<CfiRelationResult> {
        // A result listed twice in resultList contributes its matches twice.
        return resultList.flatMap { filterByResultAndStyle(groupedRelations, it, style) }
    }

    /**
     * 按 CfiCompareResult + style 过滤匹配的关系结果。
     */
    fun filterByResultAndStyle(
        groupedRelations: Map<CfiCompareResult, List<CfiRelationResult>>,
        result: CfiCompareResult,
        style: HighlightStyle
    ): List<CfiRelationResult> {
        return groupedRelations[result]
            ?.filter { it.style == style } ?: emptyList()
    }

    /**
     * 将用户主选区与相交的笔记、划线选区合并为一个选区。
     */
    fun mergeSelections(
        selected: CFIUtil.ParsedCfi,
        intersectingNotes: List<CFIUtil.ParsedCfi>,
        intersectingUnderlines: List<CFIUtil.ParsedCfi>
    ): CFIUtil.ParsedCfi? {
        val allCfis = buildList {
            // The selection is always first in the list given to CFIUtil.merge; with both lists empty,
            // only the selection is passed.
            add(selected)
            addAll(intersectingNotes)
            addAll(intersectingUnderlines)
        }
        return CFIUtil.merge(allCfis)
    }
}
