package com.solviria.app.reader.model.bookmark

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.txt.TxtDocumentLocator
import org.readium.r2.shared.publication.txt.toLocator
import org.readium.r2.shared.util.cfi.CFIUtil
import textprovider.LocatorTextProvider

/** Places a bookmark in the book's text: its line and text context (TXT), or its chapter (EPUB). */
object BookmarkLocationResolver {

    private const val CONTEXT_LENGTH = 24

    /** The bookmarked text with its context; [endPosition] is the char offset in the chapter where it ends. */
    data class LocationResult(
        val before: String?,
        val highlight: String?,
        val after: String?,
        val endPosition: Int?,
    )

    /** The 0-based line of the chapter text at which [txtLocator] starts; null when that text can't be read. */
    suspend fun findLocation(publication: Publication, txtLocator: TxtDocumentLocator): Int? {
        val text = chapterText(publication, txtLocator.chapterIndex) ?: return null
        if (txtLocator.charOffsetInChapter !in 0..text.length) return null
        return text.substring(0, txtLocator.charOffsetInChapter).count { it == '\n' }
    }

    /**
     * The text of chapter [lineIndex] from [startOffset] to [startPosition] (at least one char,
     * within the start's line), with up to 24 chars either side; null when the chapter can't be read.
     */
    suspend fun resolveLocation(publication: Publication, lineIndex: Int, startOffset: Int, startPosition: Int): LocationResult? {
        val text = chapterText(publication, lineIndex) ?: return null
        if (startOffset !in 0 until text.length) return null
        val lineEnd = text.indexOf('\n', startOffset).let { if (it < 0) text.length else it }
        val end = startPosition.coerceIn(startOffset + 1, maxOf(lineEnd, startOffset + 1))
        return LocationResult(
            before = text.substring((startOffset - CONTEXT_LENGTH).coerceAtLeast(0), startOffset),
            highlight = text.substring(startOffset, end),
            after = text.substring(end, (end + CONTEXT_LENGTH).coerceAtMost(text.length)),
            endPosition = end,
        )
    }

    /** The place of [text] in the chapter whose package path is [href], with the text as its highlight. */
    suspend fun resolveByFallbackText(publication: Publication, href: String?, text: String?): Locator? {
        if (text.isNullOrBlank()) return null
        val chapter = resolveByHref(publication, href) ?: return null
        val content = LocatorTextProvider.textContentByLocator(publication, chapter) ?: return null
        val at = content.indexOf(text).takeIf { it >= 0 } ?: return null
        return chapter.copy(
            locations = chapter.locations.copy(progression = at.toDouble() / content.length.coerceAtLeast(1)),
            text = Locator.Text(content.substring((at - CONTEXT_LENGTH).coerceAtLeast(0), at), text, null),
        )
    }

    /** The start of the chapter whose package path (the CFI's spine step) is [href]. */
    fun resolveByHref(publication: Publication, href: String?): Locator? {
        if (href.isNullOrBlank()) return null
        return CFIUtil.locate(publication, CFIUtil.completeCfi(CFIUtil.normalizePackagePath(href), "/4"))
    }

    private suspend fun chapterText(publication: Publication, chapterIndex: Int): String? {
        val locator = TxtDocumentLocator(chapterIndex, 0).toLocator(publication) ?: return null
        return LocatorTextProvider.textContentByLocator(publication, locator)
    }
}
