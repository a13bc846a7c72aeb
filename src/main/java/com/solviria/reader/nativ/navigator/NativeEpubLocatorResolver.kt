/*
 * Finds a chapter index by trying three sources in order, returning the first that works. First it
 * reads a spine step from a "/6/N" package path and looks it up in chapterSpineIndices. Next it
 * uses explicitChapterIndex if it lies within chapterHrefs. Last it compares normalized hrefs.
 */
package com.solviria.reader.nativ.navigator

import java.net.URLDecoder

object NativeEpubLocatorResolver {
    fun resolveChapterIndex(
        packagePath: String?,
        explicitChapterIndex: Int? = null,
        href: String,
        chapterHrefs: List<String>,
        chapterSpineIndices: IntArray?,
    ): Int? {
        resolveChapterIndexFromPackagePath(packagePath, chapterSpineIndices)?.let { return it }

        explicitChapterIndex
            ?.takeIf { it in chapterHrefs.indices }
            ?.let { return it }

        val normalized = normalizeHref(href)
        // A blank href, or one that reads "placeholder", returns null instead of being matched
        // against the chapters.
        if (normalized.isBlank() || normalized == "placeholder") return null

        // Hrefs match when they are equal or when one ends with "/" plus the other. For example,
        // "OEBPS/ch1.xhtml" matches "ch1.xhtml". The first matching chapter wins.
        return chapterHrefs.indexOfFirst { candidateHref ->
            val candidate = normalizeHref(candidateHref)
            candidate == normalized ||
                candidate.endsWith("/$normalized") ||
                normalized.endsWith("/$candidate")
        }.takeIf { it >= 0 }
    }

    fun resolveChapterIndexFromPackagePath(
        packagePath: String?,
        chapterSpineIndices: IntArray?,
    ): Int? {
        val spineIndex = spineIndexFromPackagePath(packagePath) ?: return null
        return chapterSpineIndices
            ?.indexOf(spineIndex)
            ?.takeIf { it >= 0 }
    }

    // Maps the even spine step of a "/6/N" path to a zero-based spine index.
    internal fun spineIndexFromPackagePath(packagePath: String?): Int? {
        val rawPath = packagePath?.trim()?.substringAfter("!") ?: return null
        val index = Regex("""^/6/(\d+)(?:\[[^]]*])?$""")
            .matchEntire(rawPath)
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()
            ?: return null
        // An even step N maps to N/2-1, so "/6/4" gives 1. Zero and odd steps give null.
        return if (index > 0 && index % 2 == 0) (index / 2) - 1 else null
    }

    private fun normalizeHref(rawHref: String): String {
        val withoutFragment = rawHref
            .substringBefore('#')
            .trim()
            .trim('/')
        // If decoding fails, the trimmed string without its fragment is compared as is.
        return runCatching { URLDecoder.decode(withoutFragment, "UTF-8") }
            .getOrDefault(withoutFragment)
    }
}
