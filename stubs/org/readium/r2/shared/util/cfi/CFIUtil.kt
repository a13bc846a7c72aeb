// Stand-in for the Readium fork's CFIUtil (not served): EPUB CFIs parsed into their package (spine)
// path and in-document range, compared, merged and resolved against a publication.
package org.readium.r2.shared.util.cfi

import epub.cfi.parseFullCfi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.mediatype.MediaType

object CFIUtil {

    /** A path of element steps ("/4/2/1") with a character offset (":10"); 0 when it has none. */
    data class CfiPath(val steps: List<Int>, val offset: Int = 0) : Comparable<CfiPath> {
        override fun compareTo(other: CfiPath): Int {
            for (i in 0 until minOf(steps.size, other.steps.size)) {
                val c = steps[i].compareTo(other.steps[i])
                if (c != 0) return c
            }
            if (steps.size != other.steps.size) return steps.size.compareTo(other.steps.size)
            return offset.compareTo(other.offset)
        }

        override fun toString(): String =
            steps.joinToString("") { "/$it" } + if (offset != 0) ":$offset" else ""
    }

    data class CfiRange(val start: CfiPath, val end: CfiPath) {
        val isCollapsed: Boolean get() = start == end

        /** The partial CFI: one path when collapsed, else "parent,start,end". */
        override fun toString(): String {
            if (isCollapsed) return start.toString()
            var common = 0
            val max = minOf(start.steps.size, end.steps.size) - 1
            while (common < max && start.steps[common] == end.steps[common]) common++
            val parent = CfiPath(start.steps.take(common))
            return "$parent,${CfiPath(start.steps.drop(common), start.offset)},${CfiPath(end.steps.drop(common), end.offset)}"
        }
    }

    data class ParsedCfi(val packagePath: String, val range: CfiRange) {
        val normalizedPackagePath: String get() = normalizePackagePath(packagePath)
        val spinePath: CfiPath? get() = parsePath(normalizedPackagePath)

        /** Index in the reading order: the itemref step of the spine, /2 /4 /6 ... */
        val spineIndex: Int? get() = spinePath?.steps?.getOrNull(1)?.let { it / 2 - 1 }?.takeIf { it >= 0 }
        val partialCfi: String get() = range.toString()

        fun toCompleteCfi(): String = completeCfi(packagePath, partialCfi)
    }

    /** How range A (the selection) stands to range B. */
    enum class CfiCompareResult {
        EQUAL, A_CONTAINS_B, B_CONTAINS_A, INTERSECT, DISJOINT, DIFFERENT_SPINE;

        companion object {
            /** The results where A and B share text. */
            fun intersecting(): List<CfiCompareResult> = listOf(EQUAL, A_CONTAINS_B, B_CONTAINS_A, INTERSECT)
        }
    }

    /** The complete CFI from its package (spine) path and its in-document part. */
    fun completeCfi(packagePath: String, partialCfi: String): String = "epubcfi($packagePath!$partialCfi)"

    /** Null when [cfi] is not a complete CFI with a readable path or range. */
    fun parse(cfi: String): ParsedCfi? {
        val parts = parseFullCfi(cfi)
        val packagePath = parts["packagePath"] as? String ?: return null
        val partial = (parts["partialCfi"] as? String)?.split(',') ?: return null
        val range = when (partial.size) {
            1 -> parsePath(partial[0])?.let { CfiRange(it, it) }
            3 -> {
                val parent = if (partial[0].isEmpty()) CfiPath(emptyList()) else parsePath(partial[0])
                val start = parsePath(partial[1])
                val end = parsePath(partial[2])
                if (parent == null || start == null || end == null) null
                else CfiRange(CfiPath(parent.steps + start.steps, start.offset), CfiPath(parent.steps + end.steps, end.offset))
            }
            else -> null
        } ?: return null
        return ParsedCfi(packagePath, range)
    }

    private val STEP = Regex("""/(\d+)(\[[^\]]*])?""")
    private val OFFSET = Regex(""":(\d+)(\[[^\]]*])?$""")

    private fun parsePath(path: String): CfiPath? {
        val offsetMatch = OFFSET.find(path)
        val stepsPart = offsetMatch?.let { path.substring(0, it.range.first) } ?: path
        val steps = STEP.findAll(stepsPart).toList()
        if (steps.joinToString("") { it.value } != stepsPart) return null
        if (steps.isEmpty() && offsetMatch == null) return null
        return CfiPath(steps.map { it.groupValues[1].toInt() }, offsetMatch?.groupValues?.get(1)?.toInt() ?: 0)
    }

    /** A package path without its "epubcfi(" wrapper and id assertions: "/6/4[ch1]" gives "/6/4". */
    fun normalizePackagePath(path: String): String =
        path.removePrefix("epubcfi(").removeSuffix(")").replace(Regex("""\[[^\]]*]"""), "")

    fun compare(a: ParsedCfi, b: ParsedCfi): CfiCompareResult {
        if (a.normalizedPackagePath != b.normalizedPackagePath) return CfiCompareResult.DIFFERENT_SPINE
        val ra = a.range
        val rb = b.range
        return when {
            ra.start == rb.start && ra.end == rb.end -> CfiCompareResult.EQUAL
            rb.start <= ra.start && ra.end <= rb.end -> CfiCompareResult.B_CONTAINS_A
            ra.start <= rb.start && rb.end <= ra.end -> CfiCompareResult.A_CONTAINS_B
            ra.start < rb.end && rb.start < ra.end -> CfiCompareResult.INTERSECT
            else -> CfiCompareResult.DISJOINT
        }
    }

    /** Orders two CFI strings by spine, then start; one that does not parse comes first. */
    fun compare(first: String, second: String): Int =
        compareValuesBy(parse(first), parse(second), { it?.spinePath }, { it?.range?.start })

    /** One range from the first start to the last end; null when empty or across spine items. */
    fun merge(cfis: List<ParsedCfi>): ParsedCfi? {
        val first = cfis.firstOrNull() ?: return null
        if (cfis.any { it.normalizedPackagePath != first.normalizedPackagePath }) return null
        return ParsedCfi(first.packagePath, CfiRange(cfis.minOf { it.range.start }, cfis.maxOf { it.range.end }))
    }

    /** Whether [cfi] starts within [rangeCfi] (start inclusive, end exclusive) in the same spine item. */
    fun isInRange(cfi: String, rangeCfi: String): Boolean {
        val point = parse(cfi) ?: return false
        val range = parse(rangeCfi) ?: return false
        if (point.normalizedPackagePath != range.normalizedPackagePath) return false
        val s = point.range.start
        return s == range.range.start || (range.range.start <= s && s < range.range.end)
    }

    fun locate(publication: Publication, cfi: String): Locator? = parse(cfi)?.let { locate(publication, it) }

    /** The locator of [cfi]'s spine item, holding the CFI's package path and partial part. */
    fun locate(publication: Publication, cfi: ParsedCfi): Locator? {
        val index = cfi.spineIndex ?: return null
        val link = publication.readingOrder.getOrNull(index) ?: return null
        return Locator(
            href = link.href,
            mediaType = link.mediaType ?: MediaType.XHTML,
            title = link.title,
            locations = Locator.Locations(
                otherLocations = mapOf("packagePath" to cfi.packagePath, "partialCfi" to cfi.partialCfi),
            ),
        )
    }
}
