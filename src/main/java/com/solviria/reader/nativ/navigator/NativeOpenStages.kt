package com.solviria.reader.nativ.navigator

import android.os.SystemClock
import android.util.Log
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import org.readium.r2.shared.publication.Locator

/** Logs a stage of opening a book with the time since [startMs]; a blank [detail] adds nothing. */
internal fun logOpenStage(startMs: Long, stage: String, detail: String? = null) {
    val suffix = detail?.takeUnless { it.isBlank() }?.let { " $it" } ?: ""
    Log.d("NativeBoot", "openStage=$stage elapsedMs=${SystemClock.elapsedRealtime() - startMs}$suffix")
}

/**
 * Where the first visible page of the opened chapter starts: the precise position when known,
 * else the highlight the reader opens on; null for another chapter or none (the progression
 * decides then).
 */
internal fun resolveVisibleStartChapterPos(
    chapterIndex: Int,
    startChapterIndex: Int,
    visibleStartHighlight: Boolean,
    fragment: NativeNavigatorFragment,
    chapter: TextChapter,
    pendingInit: Locator?,
    preciseStartChapterPos: Int?,
    visibleStartProgression: Double,
): Int? {
    if (chapterIndex != startChapterIndex) return null
    preciseStartChapterPos?.let { return it }
    if (!visibleStartHighlight || pendingInit == null) return null
    return fragment.locateHighlightInChapter(chapter.content, pendingInit, chapterIndex).takeIf { it >= 0 }
}

/** A chapter title as the reader shows it: trimmed, runs of blanks made one space. */
internal fun String.displayChapterTitle(): String = trim().replace(Regex("\\s+"), " ")

/** How much of a locator's surrounding text is matched when finding it in a chapter. */
internal const val LOCATOR_CONTEXT_CHARS = 32
